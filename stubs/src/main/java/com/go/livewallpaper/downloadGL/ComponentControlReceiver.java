/*
 * Stand-in for ComponentControlReceiver of the launcher library com.go.livewallpaper.downloadGL,
 * which no registry serves: the action that the launcher's component control answers.
 */
package com.go.livewallpaper.downloadGL;

public final class ComponentControlReceiver {
	public static final String ACTION = "com.go.livewallpaper.action.component_control";
}
