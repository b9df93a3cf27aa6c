/*
 * Defines integer product codes as interface constants. The values cover 1 to 20, each exactly
 * once, but are not listed in numeric order.
 */
package caltavo.kissb.com.kisslib;

public interface VTProduct {
    int KB522 = 1;
    int KB522_3040_COMMON = 4;
    int KB522_NEW = 20;
    int KB522_3040_COMMON_S = 13;
    int KB522_3040_GKO = 5;
    int KB522_3040_NA = 6;
    int H12 = 3;

    int H19E = 16;
    int H19 = 9;

    int H16 = 8;
    int HSN = 17;
    int H16E = 15;
    int H16_PNK = 10;
    int H16E_PNK = 18;
    int H16_TSO = 11;
    int H19_B = 12;
    int H12C = 19;
    int H26E = 14;
    int MARK2 = 2;
    int KKC331_YELLOW = 7;
}
