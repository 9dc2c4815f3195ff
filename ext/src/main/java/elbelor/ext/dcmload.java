/*
 * Reads a DICOM file into a list of BufferedImages, one per readable frame, using the dcm4che
 * ImageIO reader. The one-argument loadImgs first parses the header up to the pixel data to get
 * bit depths and dimensions, then passes them to the five-argument overload, which reads each
 * frame in turn. Custom-typed frames are redrawn as 3-byte BGR, and palette-colored frames are
 * expanded to 8-bit sRGB by convertPaletteToRGB and its per-pixel helper. An unreadable header
 * returns null. Unreadable frames are logged at trace level and left out of the list.
 */
package elbelor.ext;

import java.awt.Graphics;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class dcmload {
	protected static Logger log = LoggerFactory.getLogger(dcmload.class);
	
	//Warms up ImageIO's stream service providers by opening a throwaway temp file once.
	public static void initialize(){
		try {
			File dcmf = File.createTempFile("dummy_", "");
			ImageIO.createImageInputStream(dcmf).close();
			dcmf.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static List<BufferedImage> loadImgs(File dcmf){
		Attributes attrMeta = null;
		try (DicomInputStream dis = new DicomInputStream( dcmf )) {			
			// Bulk data is skipped and reading stops at the pixel data, so only header attributes
			// are loaded here, not the frames.
			dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
			attrMeta = dis.readDatasetUntilPixelData();
		} catch (Exception e) {
			log.trace("DicomInputStream read dataset until pixel data failed. : " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		
		if(attrMeta==null) return null;
		
		int bitAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
		// If BitsStored is absent or zero, it falls back to BitsAllocated, which itself defaults
		// to 8; a header with only BitsAllocated 16 yields 16 for both.
		int bitStored = attrMeta.getInt(Tag.BitsStored, 0);
		if(bitStored==0){
			bitStored = attrMeta.getInt(Tag.BitsAllocated, 8);
		}
		
		int width = attrMeta.getInt(Tag.Columns, 0);
		int height = attrMeta.getInt(Tag.Rows, 0);
		
		
		return loadImgs(dcmf, bitAllocated, bitStored, width, height);
	}
	
	public static List<BufferedImage> loadImgs(File dcmf, int bitAllocated, int bitStored, int width, int height){
		List<BufferedImage> listBiResult = new ArrayList<BufferedImage>();

		// Both the reader and the stream are closed by try-with-resources once every frame has
		// been attempted.
		try (DicomImageReader reader = new DicomImageReader(null);
				ImageInputStream iis = ImageIO.createImageInputStream(dcmf)) {
			DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();
			reader.setInput(iis);
			// With allowSearch false, ImageIO may report -1 when the count is not cheaply known;
			// the loop then runs zero times and an empty list is returned.
			int iImgCount = reader.getNumImages(false);
			for(int i=0; i<iImgCount; i++){
				BufferedImage bi = null;
				try{
					bi = reader.read(i, param);
					
					//redraw custom-typed images into a standard 3-byte BGR image
					if(bi.getType()==BufferedImage.TYPE_CUSTOM){
						BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
						Graphics g = bi2.getGraphics();
						g.drawImage(bi, 0, 0, null);
						g.dispose();
						bi = bi2;
					}
				}catch(Exception e){
					log.trace("DicomImageReader Error: couldn't read single dicom image.", e); 	//deep trace log
				}
				
				// A frame that failed leaves bi null and is skipped, so the list can be shorter
				// than the frame count, and list positions then stop matching frame indices.
				if(bi!=null){
					listBiResult.add( convertPaletteToRGB(bi) );					
				}						
			}//for
			
		} catch (Exception e) {
			log.trace("DicomImageReader Error: couldn't read dicom images.  : " + e.getMessage());
			e.printStackTrace();
		}
		
		return listBiResult;
	}
	
	private static BufferedImage convertPaletteToRGB(BufferedImage src) {
	    
	    ColorModel pcm = src.getColorModel();
	    // Images without a palette color model pass through unchanged.
	    if(pcm instanceof PaletteColorModel==false) return src;
	    
	    int width = src.getWidth();
	    int height = src.getHeight();

	    // The target is opaque three-channel 8-bit sRGB in a byte buffer, so each pixel's data
	    // elements are a byte[3] in R, G, B order, matching what the helper returns.
	    ColorModel cmodel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
	    SampleModel sampleModel = cmodel.createCompatibleSampleModel(width, height);
	    DataBuffer dataBuffer = sampleModel.createDataBuffer();
	    WritableRaster rasterDst = Raster.createWritableRaster(sampleModel, dataBuffer, null);
	    BufferedImage dst = new BufferedImage(cmodel, rasterDst, false, null);
	    
    	WritableRaster raster = src.getRaster();
    	
	      for (int i = 0; i < height; i++) {
	        for (int j = 0; j < width; j++) {	        	
	          // getDataElements yields the raw palette index as a one-element byte[] or short[],
	          // depending on the source transfer type.
	          byte b[] = convertPixel_ColorModelTo3BytesColor(pcm, raster.getDataElements(j, i, null) );
	          rasterDst.setDataElements(j, i, b);
	        }
	      }
	    
	    

	    return dst;
	  }
	
	private static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object pixel){
	    byte b[] = new byte[3];
		int pix = 0;
		if (pixel instanceof byte[]) {
			byte[] bytePixel = (byte[]) pixel;			
			// Masking treats the index as unsigned, so byte 0xFF looks up entry 255 rather than
			// -1.
			pix = cm.getRGB(bytePixel[0] & 0xFF);			
		} else {
			short[] sPixel = (short[]) pixel;
			pix = cm.getRGB(sPixel[0] & 0xFFFF);			
		}
		
		// getRGB returns packed ARGB; the shifts by 16, 8 and 0 extract red, green and blue, so
		// 0xFF336699 gives 0x33, 0x66, 0x99, and alpha is dropped.
		b[0] = ((byte) ((pix >> 16) & 0xFF));
		b[1] = ((byte) ((pix >> 8) & 0xFF));
		b[2] = ((byte) ((pix >> 0) & 0xFF));
		
		return b;
	  }
		
	
}//class
