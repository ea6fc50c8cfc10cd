/*
 * Runs one pool frame: fish move, then interact, then the result is drawn.
 */
package com.jalsarix.livewallpaper.fishpool;

final class PoolRefreshTask implements Runnable {
	final FishpoolWallpaperEngine pool;

	PoolRefreshTask(FishpoolWallpaperEngine pool) {
		this.pool = pool;
	}

	public void run() {
		pool.updateFish();
		pool.updateFishInteractions();
		pool.draw();
	}
}
