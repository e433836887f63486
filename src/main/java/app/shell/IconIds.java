/*
 * Gathers drawable ids into one holder that other code reads by field name. The letter-suffixed
 * fields hold literal ints, while COPY, SHARE, SEARCH and IMAGE take their values from the
 * generated R.drawable class when IconIds is first initialized.
 */
package app.shell;

import app.reader.R;

/**
 * Int fields used as drawable resource ids; ImageViewerActivity passes drawableIdClose and
 * drawableIdHide to ResourcesCompat.getDrawable for its close and hide buttons. The fields are
 * public static but not final, so they are not compile-time constants: readers get the current
 * value at run time, and any code can reassign them.
 */
public abstract class IconIds {
    /**
     * These values are literals and are not read from R, so they stay the same whatever ids the
     * resource build assigns.
     */
    public static int drawableIdSmallA = 2131230840;
    public static int drawableIdSmallB = 2131230841;
    public static int drawableIdSmallC = 2131230973;
    public static int drawableIdSmallD = 2131230974;
    public static int drawableIdClose = 2131230978;
    public static int drawableIdSmallF = 2131230980;
    public static int drawableIdSmallG = 2131230981;
    public static int drawableIdSmallH = 2131230982;
    public static int drawableIdSmallI = 2131230997;
    public static int drawableIdSmallJ = 2131231002;
    public static int drawableIdSmallK = 2131231003;
    public static int drawableIdSmallL = 2131231004;
    public static int drawableIdSmallM = 2131231006;
    public static int drawableIdSmallN = 2131231008;
    public static int drawableIdSmallO = 2131231009;
    public static int drawableIdSmallP = 2131231010;
    public static int drawableIdSmallQ = 2131231014;
    public static int drawableIdSmallR = 2131231021;
    public static int drawableIdHide = 2131231023;
    public static int drawableIdSmallT = 2131231025;
    public static int drawableIdSmallU = 2131231026;
    public static int drawableIdSmallV = 2131231027;
    public static int drawableIdSmallW = 2131231030;
    public static int drawableIdSmallX = 2131231045;
    public static int drawableIdSmallY = 2131231046;
    public static int drawableIdSmallZ = 2131231055;
    /**
     * The Large fields continue the same ascending run of literals as the Small ones; nothing in
     * the class treats the two groups differently.
     */
    public static int drawableIdLargeA = 2131231056;
    public static int drawableIdLargeB = 2131231058;
    public static int drawableIdLargeC = 2131231059;
    public static int drawableIdLargeD = 2131231061;
    public static int drawableIdLargeE = 2131231062;
    public static int drawableIdLargeF = 2131231063;
    public static int drawableIdLargeG = 2131231064;
    public static int drawableIdLargeH = 2131231065;
    public static int drawableIdLargeI = 2131231067;
    public static int drawableIdLargeJ = 2131231068;
    public static int drawableIdLargeK = 2131231069;
    public static int drawableIdLargeL = 2131231070;
    public static int drawableIdLargeM = 2131231072;
    public static int drawableIdLargeN = 2131231073;
    public static int drawableIdLargeO = 2131231085;
    public static int drawableIdLargeP = 2131231086;
    public static int drawableIdLargeQ = 2131231087;
    public static int drawableIdLargeR = 2131231090;
    public static int drawableIdLargeS = 2131231096;
    public static int drawableIdLargeT = 2131231097;
    /**
     * Unlike the literals above, these take their ids from R.drawable; reassigning one of them
     * later changes only this field, not R.
     */
    public static int COPY = R.drawable.ic_copy;
    public static int SHARE = R.drawable.ic_share;
    public static int SEARCH = R.drawable.ic_search;
    public static int IMAGE = R.drawable.ic_image;
}
