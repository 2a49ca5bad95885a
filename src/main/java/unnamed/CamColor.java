/*
 * Converts colours between packed ARGB integers and the CAM16 appearance model under a set of
 * viewing conditions. fromArgb runs the forward model with ViewingConditions.DEFAULT: it
 * linearizes the sRGB channels, takes them to XYZ and then to CAM16 RGB, adapts and compresses
 * them, and reduces them to hue, lightness J and chroma. fromJch builds the same value straight
 * from J, chroma and hue with no conversion. toArgb runs the model backwards under the conditions
 * it is given and passes the resulting XYZ to ArgbUtils.
 */
package unnamed;

import android.graphics.Color;

/**
 * CAM16 color appearance values (hue, chroma, lightness) together with the CAM16-UCS
 * coordinates J*, a* and b*.
 */
public final class CamColor {
    public final float hue;
    public final float chroma;
    public final float lightness;
    public final float jstar;
    public final float astar;
    public final float bstar;

    public CamColor(float hue, float chroma, float lightness, float jstar, float astar, float bstar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.jstar = jstar;
        this.astar = astar;
        this.bstar = bstar;
    }

    /**
     * The result also carries the CAM16-UCS coordinates, derived from colourfulness M = chroma ×
     * flRoot.
     */
    public static CamColor fromArgb(int argb) {
        ViewingConditions viewing = ViewingConditions.DEFAULT;
        float red = ColorSpaceUtils.linearized(Color.red(argb));
        float green = ColorSpaceUtils.linearized(Color.green(argb));
        float blue = ColorSpaceUtils.linearized(Color.blue(argb));
        float x = ColorSpaceUtils.SRGB_TO_XYZ[0][0] * red + ColorSpaceUtils.SRGB_TO_XYZ[0][1] * green + ColorSpaceUtils.SRGB_TO_XYZ[0][2] * blue;
        float y = ColorSpaceUtils.SRGB_TO_XYZ[1][0] * red + ColorSpaceUtils.SRGB_TO_XYZ[1][1] * green + ColorSpaceUtils.SRGB_TO_XYZ[1][2] * blue;
        float z = ColorSpaceUtils.SRGB_TO_XYZ[2][0] * red + ColorSpaceUtils.SRGB_TO_XYZ[2][1] * green + ColorSpaceUtils.SRGB_TO_XYZ[2][2] * blue;
        float rC = ColorSpaceUtils.XYZ_TO_CAM16RGB[0][0] * x + ColorSpaceUtils.XYZ_TO_CAM16RGB[0][1] * y + ColorSpaceUtils.XYZ_TO_CAM16RGB[0][2] * z;
        float gC = ColorSpaceUtils.XYZ_TO_CAM16RGB[1][0] * x + ColorSpaceUtils.XYZ_TO_CAM16RGB[1][1] * y + ColorSpaceUtils.XYZ_TO_CAM16RGB[1][2] * z;
        float bC = ColorSpaceUtils.XYZ_TO_CAM16RGB[2][0] * x + ColorSpaceUtils.XYZ_TO_CAM16RGB[2][1] * y + ColorSpaceUtils.XYZ_TO_CAM16RGB[2][2] * z;
        // Chromatic adaptation scales each channel by its own factor from the viewing conditions.
        float rD = viewing.rgbD[0] * rC;
        float gD = viewing.rgbD[1] * gC;
        float bD = viewing.rgbD[2] * bC;
        float flRoot = viewing.flRoot;
        float c = viewing.c;
        float aw = viewing.aw;
        // Nonlinear response compression raises the magnitude to 0.42, squashes it by
        // 400·x/(x+27.13), then restores the sign so negative channels compress symmetrically.
        float rAF = (float) Math.pow(Math.abs(rD) * viewing.fl / 100.0, 0.42);
        float gAF = (float) Math.pow(Math.abs(gD) * viewing.fl / 100.0, 0.42);
        float bAF = (float) Math.pow(Math.abs(bD) * viewing.fl / 100.0, 0.42);
        float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
        float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
        float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);
        // a and b are the red-green and yellow-blue opponent axes. p2 feeds the achromatic
        // response and u the denominator of t.
        float a = (float) (gA * -12.0 + rA * 11.0 + bA) / 11.0F;
        float b = (float) (rA + gA - bA * 2.0) / 9.0F;
        float p2 = (40.0F * rA + 20.0F * gA + bA) / 20.0F;
        float u = (20.0F * rA + 20.0F * gA + 21.0F * bA) / 20.0F;
        // atan2 yields -180 to 180 degrees, so a result such as -30 becomes 330 and hue lands in
        // [0, 360).
        float hue = (float) Math.atan2(b, a) * 180.0F / (float) Math.PI;
        if (hue < 0.0F) {
            hue += 360.0F;
        } else if (hue >= 360.0F) {
            hue -= 360.0F;
        }

        float hueRadians = hue * (float) Math.PI / 180.0F;
        // J = 100·(A/Aw)^(c·z), where A = p2·nbb is the achromatic response; A equal to aw gives J
        // = 100.
        float j = (float) Math.pow(p2 * viewing.nbb / aw, viewing.z * c) * 100.0F;
        Math.sqrt(j / 100.0F);
        float awPlus4 = aw + 4.0F;

        // hue below 20.14 degrees is shifted by a full turn before computing the eccentricity
        float t = (float) (Math.cos((hue < 20.14 ? 360.0F + hue : hue) * Math.PI / 180.0 + 2.0) + 3.8)
                * 0.25F * 3846.1538F * viewing.nc * viewing.ncb * (float) Math.sqrt(b * b + a * a) / (u + 0.305F);
        // Chroma is alpha·sqrt(J/100), where alpha combines the eccentricity-weighted magnitude t
        // with the background factor n.
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewing.n), 0.73) * (float) Math.pow(t, 0.9);
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        Math.sqrt(alpha * c / awPlus4);
        // 43.85965 is 1/0.0228, so M* = ln(1 + 0.0228·M)/0.0228.
        float mstar = (float) Math.log(flRoot * chroma * 0.0228F + 1.0F) * 43.85965F;
        float astar = mstar * (float) Math.cos((double) hueRadians);
        float bstar = mstar * (float) Math.sin((double) hueRadians);
        // For J = 50, J* = 85 / 1.35 ≈ 62.96.
        float jstar = 1.7F * j / (0.007F * j + 1.0F);
        return new CamColor(hue, chroma, j, jstar, astar, bstar);
    }

    /**
     * The hue is stored exactly as passed, with no wrap into [0, 360); chroma and lightness are
     * also taken as given.
     */
    public static CamColor fromJch(float j, float c, float h) {
        ViewingConditions viewing = ViewingConditions.DEFAULT;
        double jRatio = j / 100.0;
        Math.sqrt(jRatio);
        float awPlus4 = viewing.aw + 4.0F;
        float m = viewing.flRoot * c;
        Math.sqrt(c / (float) Math.sqrt(jRatio) * viewing.c / awPlus4);
        float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
        double hueRadians = (float) Math.PI * h / 180.0F;
        float astar = mstar * (float) Math.cos(hueRadians);
        float bstar = mstar * (float) Math.sin(hueRadians);
        float jstar = 1.7F * j / (0.007F * j + 1.0F);
        return new CamColor(h, c, j, jstar, astar, bstar);
    }

    public final int toArgb(ViewingConditions viewing) {
        float alpha;
        // When chroma or lightness is zero, alpha is forced to 0, which also avoids dividing by
        // sqrt(0) when J = 0.
        if (this.chroma != 0.0F && this.lightness != 0.0F) {
            alpha = this.chroma / (float) Math.sqrt(this.lightness / 100.0);
        } else {
            alpha = 0.0F;
        }

        float fl = viewing.fl;
        // Inverts alpha = (1.64 − 0.29^n)^0.73 · t^0.9; 1.1111 is 1/0.9.
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, viewing.n), 0.73), 1.1111111111111112);
        double hueRadians = this.hue * (float) Math.PI / 180.0F;
        float eHue = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25F;
        // Inverts the lightness formula to recover the achromatic response A, and p2 then becomes
        // A/nbb.
        float ac = viewing.aw * (float) Math.pow(this.lightness / 100.0, 1.0 / viewing.c / viewing.z);
        float p1 = eHue * 3846.1538F * viewing.nc * viewing.ncb;
        float p2 = ac / viewing.nbb;
        float hSin = (float) Math.sin(hueRadians);
        float hCos = (float) Math.cos(hueRadians);
        // Solves for the magnitude gamma of the (a, b) vector from t, the hue and p2; a and b are
        // its components along the hue direction.
        float gamma = (0.305F + p2) * 23.0F * t / (t * 108.0F * hSin + (11.0F * t * hCos + p1 * 23.0F));
        float a = hCos * gamma;
        float b = gamma * hSin;
        // Recovers the three compressed channel responses from p2, a and b.
        float rA = (460.0F * p2 + 451.0F * a + 288.0F * b) / 1403.0F;
        float gA = (460.0F * p2 - 891.0F * a - 261.0F * b) / 1403.0F;
        float bA = (460.0F * p2 - 220.0F * a - 6300.0F * b) / 1403.0F;
        float scale = 100.0F / fl;
        // Undoes the compression, since 2.381 is 1/0.42. The base is clamped at zero so a response
        // above 400 cannot give a negative base, for which Math.pow would return NaN.
        float rCBase = (float) Math.max(0.0, Math.abs(rA) * 27.13 / (400.0 - Math.abs(rA)));
        float rC = Math.signum(rA) * scale * (float) Math.pow(rCBase, 2.380952380952381);
        float gCBase = (float) Math.max(0.0, Math.abs(gA) * 27.13 / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * scale * (float) Math.pow(gCBase, 2.380952380952381);
        float bCBase = (float) Math.max(0.0, Math.abs(bA) * 27.13 / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * scale * (float) Math.pow(bCBase, 2.380952380952381);
        // Undoes chromatic adaptation before converting back to XYZ.
        float rF = rC / viewing.rgbD[0];
        float gF = gC / viewing.rgbD[1];
        float bF = bC / viewing.rgbD[2];
        float x = ColorSpaceUtils.CAM16RGB_TO_XYZ[0][0] * rF + ColorSpaceUtils.CAM16RGB_TO_XYZ[0][1] * gF + ColorSpaceUtils.CAM16RGB_TO_XYZ[0][2] * bF;
        float y = ColorSpaceUtils.CAM16RGB_TO_XYZ[1][0] * rF + ColorSpaceUtils.CAM16RGB_TO_XYZ[1][1] * gF + ColorSpaceUtils.CAM16RGB_TO_XYZ[1][2] * bF;
        float z = ColorSpaceUtils.CAM16RGB_TO_XYZ[2][0] * rF + ColorSpaceUtils.CAM16RGB_TO_XYZ[2][1] * gF + ColorSpaceUtils.CAM16RGB_TO_XYZ[2][2] * bF;
        return ArgbUtils.argbFromXyz(x, y, z);
    }
}
