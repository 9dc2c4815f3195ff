// Small stand-in for the dcm4che3 library, which can't be had here; written from the project's callers.
package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

/** Read settings of the DICOM reader; none beyond the standard ones yet. */
public class DicomImageReadParam extends ImageReadParam {
}
