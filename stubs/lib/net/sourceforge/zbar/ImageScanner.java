// Stand-in for ZBar's ImageScanner (net.sourceforge.zbar): decodes the frame's luminance plane with ZXing
// (every format MultiFormatReader knows, all codes in the frame) and keeps the symbols found.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private SymbolSet results = new SymbolSet(new ArrayList<>());

    public ImageScanner() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** ZBar's X/Y density (scan every n-th column/row) only trades speed; ZXing scans the frame its own way. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of symbols found. */
    public int scanImage(Image image) {
        // Never negative here, unlike ZBar, which returns -1 on error; a frame without data throws
        // instead.
        List<Symbol> found = new ArrayList<>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                found.add(new Symbol(r.getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
