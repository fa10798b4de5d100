package translator.ui;

import java.awt.Color;

import translator.AppPreferences;

/*
 * Colours of the user interface.
 */
public class Colors {

    public static Color getIconsColor() {
        return new Color(AppPreferences.iconsColor, true);
    }
}
