/*
 * Two screen kinds, MAIN and ADVERTISEMENT, with no behaviour attached.
 */
package app.di;

public enum ScreenType {
    MAIN,
    ADVERTISEMENT
}
