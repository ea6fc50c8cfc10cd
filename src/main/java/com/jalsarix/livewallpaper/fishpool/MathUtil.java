/*
 * Integer-degree trigonometry helpers plus two small formulas. atan binary-searches a table of
 * tangents to turn a ratio into whole degrees, rounding up between entries. quadrantDegree builds
 * on atan to map a point to its direction in degrees counterclockwise from the positive x axis,
 * adding 180 or 360 according to the signs of x and y. The remaining methods are independent
 * one-line computations.
 */
package com.jalsarix.livewallpaper.fishpool;

/** 数学一些函数功能类 */
public class MathUtil {

    // 一个数组的公式 各种0-90度的正切值，把90等分，是有偏差的，但可以满足我本应用的要求
    public final static double TAN_TABLE[] = {0, 0.017455064928217, 0.034920769491747,
            0.052407779283041, 0.069926811943510, 0.087488663525924, 0.105104235265676,
            0.122784560902904, 0.140540834702391, 0.158384440324536, 0.176326980708464,
            0.194380309137718, 0.212556561670022, 0.230868191125563, 0.249328002843180,
            0.267949192431122, 0.286745385758807, 0.305730681458660, 0.324919696232906,
            0.344327613289665, 0.363970234266202, 0.383864035035415, 0.404026225835156,
            0.424474816209604, 0.445228685308536, 0.466307658154998, 0.487732588565861,
            0.509525449494428, 0.531709431661478, 0.554309051452768, 0.577350269189625,
            0.600860619027560, 0.624869351909327, 0.649407593197510, 0.674508516842426,
            0.700207538209709, 0.726542528005360, 0.753554050102794, 0.781285626506717,
            0.809784033195007, 0.839099631177280, 0.869286737816226, 0.900404044297839,
            0.932515086137661, 0.965688774807074, 1, 1.035530313790569, 1.072368710024682,
            1.110612514829192, 1.150368407221009, 1.191753592594209, 1.234897156535051,
            1.279941632193078, 1.327044821620410, 1.376381920471173, 1.428148006742114,
            1.482560968512740, 1.539864963814582, 1.600334529041050, 1.664279482350517,
            1.732050807568877, 1.804047755271423, 1.880726465346332, 1.962610505505150,
            2.050303841579296, 2.144506920509558, 2.246036773904216, 2.355852365823752,
            2.475086853416295, 2.605089064693801, 2.747477419454622, 2.904210877675822,
            3.077683537175253, 3.270852618484118, 3.487414443840908, 3.732050807568877,
            4.010780933535844, 4.331475874284155, 4.704630109478454, 5.144554015970310,
            5.671281819617709, 6.313751514675043, 7.115369722384208, 8.144346427974593,
            9.514364454222584, 11.43005230276134, 14.30066625671192, 19.08113668772821,
            28.63625328291560, 57.28996163075942};

    /** 通过一个double数，用查表的方法计算一下这个数对应的是什么角度 */
    public static int atan(double y_x) {
        // Index i of the table holds the tangent of i degrees, so a ratio beyond the last entry
        // (89 degrees) maps straight to 90.
        if (y_x > TAN_TABLE[TAN_TABLE.length - 1]) {
            return 90;
        }

        // The search works on the magnitude and the sign is put back on the result, so atan(-1)
        // gives -45.
        boolean negative = false;
        if (y_x < 0) {
            y_x = -y_x;
            negative = true;
        }

        // Binary search over the half-open range [floor, ceil) for the first entry not below y_x;
        // an exact hit returns its index at once. For example 0.5 lies between entry 26 (0.4877)
        // and entry 27 (0.5095) and yields 27, so ratios between entries round up.
        int floor = 0;
        int ceil = TAN_TABLE.length;
        int half;
        while (true) {
            half = (floor + ceil) / 2;
            if (TAN_TABLE[half] == y_x) {
                break;
            } else if (TAN_TABLE[half] > y_x) {
                ceil = half;
            } else {
                floor = half + 1;
            }
            // The range has closed on a single slot, which is the first entry above the input.
            if (floor == ceil) {
                half = ceil;
                break;
            }
            // With one unchecked candidate left (ceil is exclusive), it wins when its tangent is
            // not below the input; otherwise the next one is taken, which keeps the round-up rule.
            if (floor + 1 == ceil) {
                if (TAN_TABLE[floor] >= y_x) {
                    half = floor;
                    break;
                }
                half = ceil;
                break;
            }
        }

        if (negative) {
            half = -half;
        }

        return half;
    }

    /** 计算等比数列的乘方和 */
    public static double getGeometricSum(double a1, double q, int n) {
        // Uses a geometric series sum formula. For example, a1=1, q=2, n=3 gives (1-8)/(1-2)=7. q
        // equal to 1 divides by zero.
        return a1 * (1 - Math.pow(q, n)) / (1 - q);
    }

    /** 计算两点之间距离 */
    public static double pointsDistance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /** 给出点角度分布在那个象限内 */
    public static int quadrantDegree(double x, double y) {
        int degree;
        // A vertical vector has no finite ratio, so it is set directly: 90 for y >= 0, the origin
        // included, and 270 for y < 0.
        if (x == 0) {
            degree = 90;
            if (y < 0) {
                degree += 180;
            }
        } else {
            // atan only spans -90..90, so the signs fix the quadrant: (-1,-1) gives 45+180=225,
            // (-1,1) gives -45+180=135 and (1,-1) gives -45+360=315, which keeps every result
            // within 0..359.
            degree = atan(y / x);

            if (x < 0) {
                degree += 180;
            } else if ((x > 0 && y < 0)) {
                degree += 360;
            }
        }

        return degree;
    }
}
