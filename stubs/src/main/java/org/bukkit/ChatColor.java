// Bukkit API stand-in.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Unlike Bukkit, uppercase codes stay unconverted.
        return text.replaceAll(altColorChar + "(?=[0-9a-fk-or])", "\u00A7");
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
