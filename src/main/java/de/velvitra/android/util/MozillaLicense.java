package de.velvitra.android.util;

import de.psdev.licensesdialog.licenses.MozillaPublicLicense20;

/**
 * The MPL 2.0, under the name that the notices file gives the PDF library's licence. Its texts are
 * the ones that the licences dialog library ships.
 */
public class MozillaLicense extends MozillaPublicLicense20 {
}
