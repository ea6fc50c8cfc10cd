package com.jalsarix.livewallpaper.fishpool;

public class AngleMath {

    // Table of tan values, used for angle lookups.
    // Index i holds tan(i degrees), for i = 0..89.

    public static final double[] tanTable = { 0.0, 0.017455064928217,
            0.034920769491747, 0.052407779283041, 0.069926811943510,
            0.087488663525924, 0.105104235265676, 0.122784560902904,
            0.140540834702391, 0.158384440324536, 0.176326980708464,
            0.194380309137718, 0.212556561670022, 0.230868191125563,
            0.249328002843180, 0.267949192431122, 0.286745385758807,
            0.305730681458660, 0.324919696232906, 0.344327613289665,
            0.363970234266202, 0.383864035035415, 0.404026225835156,
            0.424474816209604, 0.445228685308536, 0.466307658154998,
            0.487732588565861, 0.509525449494428, 0.531709431661478,
            0.554309051452768, 0.577350269189625, 0.600860619027560,
            0.624869351909327, 0.649407593197510, 0.674508516842426,
            0.700207538209709, 0.726542528005360, 0.753554050102794,
            0.781285626506717, 0.809784033195007, 0.839099631177280,
            0.869286737816226, 0.900404044297839, 0.932515086137661,
            0.965688774807074, 1.0, 1.035530313790569, 1.072368710024682,
            1.110612514829192, 1.150368407221009, 1.191753592594209,
            1.234897156535051, 1.279941632193078, 1.327044821620410,
            1.376381920471173, 1.428148006742114, 1.482560968512740,
            1.539864963814582, 1.600334529041050, 1.664279482350517,
            1.732050807568877, 1.804047755271423, 1.880726465346332,
            1.962610505505150, 2.050303841579296, 2.144506920509558,
            2.246036773904216, 2.355852365823752, 2.475086853416295,
            2.605089064693801, 2.747477419454622, 2.904210877675822,
            3.077683537175253, 3.270852618484118, 3.487414443840908,
            3.732050807568877,
            4.010780933535844, 4.331475874284155, 4.704630109478454,
            5.144554015970310, 5.671281819617709, 6.313751514675043,
            7.115369722384208, 8.144346427974593, 9.514364454222584,
            11.43005230276134, 14.30066625671192, 19.08113668772821,
            28.63625328291560, 57.28996163075942 };

    /**
     * Returns a degree in the range of -90 - 90 that produces the passed-in tan.
     * It uses a binary search to find the degree
     * that most closely produces the passed-in tan, from a small table of
     * precalculated tangent values. Tan values that can't be found in that
     * table are rounded up to the nearest value.
     */
    public static int degreesFromTan(double theTan) {
        int theDegree;
        // Values beyond tan(89) return 90 at once, since the search below could not land past the
        // last index.
        if (theTan > tanTable[tanTable.length - 1])
            return 90;

        // Only the magnitude is searched; the sign is restored at the end, so results stay within
        // -90..90.
        boolean isNegative = theTan < 0;
        // is it negative? Change and remember for later use
        if (isNegative)
            theTan = -theTan;

        // use a binary search to get the degree for the tan value
        int startIndex = 0;
        // The end bound is exclusive, one past the last index.
        int endIndex = tanTable.length;

        while (true) {
            // get the mid index
            int mid = (startIndex + endIndex) / 2;
            if (tanTable[mid] == theTan) {
                theDegree = mid; // found the tan
                break;
            }

            // the tan is not in the table... should we round up or down?
            if (tanTable[mid] > theTan) // is the midpoint higher?
                endIndex = mid;
            else
                // midpoint is lower
                startIndex = mid + 1;

            // is the search range exhausted?
            if (startIndex == endIndex) {
                // A value between two entries resolves to the higher degree, e.g. 0.5 lies between
                // tan(26) and tan(27) and gives 27.
                theDegree = startIndex;
                break;
            } else if (startIndex + 1 == endIndex) {
                // one unchecked item left, as the end bound is exclusive - is it the round-up?
                if (tanTable[startIndex] >= theTan) {
                    theDegree = startIndex;
                    break;
                } else {
                    theDegree = endIndex;
                    break;
                }
            }

        }

        if (isNegative)
            return -theDegree;
        else
            return theDegree;

    }

    /**
     * Returns a degree in 0..360 for the vector (x, y), e.g. (-1, 1) gives tan -1, degree -45,
     * plus 180 = 135.
     */
    public static int angleOf(double x, double y) {
        int theRotation;
        // A vertical vector has no tan; y of zero as well gives 90.
        if (x == 0) {
            theRotation = 90;
            if (y < 0)
                theRotation = 270;
        } else {
            // get the theta (tan) and the degree equivalent
            double theTan = y / x;

            theRotation = degreesFromTan(theTan);

            // On the negative-x side the table angle is off by a half turn; a negative result in
            // the fourth quadrant is lifted by 360.
            if (x < 0)
                theRotation += 180;
            else if (x > 0 && y < 0) {
                theRotation += 360;
            }
        }
        return theRotation;
    }
    
    public static double distance(double x1,double y1,double x2,double y2){
	
	return Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));

    }

}
