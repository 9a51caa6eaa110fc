// Stand-in for the old JNBIS API (org.jnbis.WSQDecoder, not served): decodes WSQ by handing on to
// the served JNBIS library (com.github.mhshams:jnbis).
package org.jnbis;

import java.io.IOException;
import java.io.InputStream;
import org.jnbis.api.Jnbis;

public class WSQDecoder {

    public static Bitmap decode(InputStream inputStream) throws IOException {
        org.jnbis.api.model.Bitmap decoded = Jnbis.wsq().decode(inputStream).asBitmap();
        return new Bitmap(decoded.getPixels(), decoded.getWidth(), decoded.getHeight());
    }
}
