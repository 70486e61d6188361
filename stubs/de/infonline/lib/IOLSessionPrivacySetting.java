/* Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves. */
package de.infonline.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
