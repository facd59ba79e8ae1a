/*
 * Reads images behind content URIs and turns them into Base64 text or raw bytes. GIFs are encoded
 * byte for byte, so every frame is kept. Any other type is decoded into a Bitmap reduced to about
 * maxKB pixels, then re-encoded as JPEG at quality 90 before Base64. On failure the stack trace is
 * printed, and encodeToBase64 returns null while readBytes returns an empty array.
 */
package app.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class ImageEncoder {

    private Context context;

    public ImageEncoder(Context context) {
        this.context = context;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller remains responsible
     * for closing it.
     */
    public byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = in.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * The type comes from the content resolver's MIME type mapped to an extension. An unknown MIME
     * type gives a null extension and takes the bitmap path. Base64.DEFAULT inserts line breaks
     * into the output.
     */
    public String encodeToBase64(Uri imageUri, int maxKB) {
        if (Objects.isNull(imageUri)) return null;

        String mimeType = context.getContentResolver().getType(imageUri);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        Boolean isGif = extension != null && extension.toLowerCase().equals("gif");
        if (isGif) {
            byte[] inputData;
            try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                inputData = readStream(in);
                return Base64.encodeToString(inputData, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            Bitmap bm = decodeSampledBitmap(imageUri, maxKB);
            if (Objects.isNull(bm)) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] byteArrayImage = baos.toByteArray();
            return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }
    }

    /**
     * Returns an empty array, not null, when the uri cannot be read.
     */
    public byte[] readBytes(Uri imageUri) {
        byte[] inputData = new byte[0];
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            inputData = readStream(in);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return inputData;
    }

    /**
     * Opens the uri twice: the first pass reads only the bounds, the second decodes. Both streams
     * are closed after use.
     */
    public Bitmap decodeSampledBitmap(Uri uri, int maxKB) {

        Bitmap bm = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // maxKB is compared with a pixel count, not a byte size. The loop finds the smallest
            // factor whose w*h/scale² fits. For example, 4000x3000 with maxKB 1,000,000 gives 12M,
            // 3M, 1.33M and 0.75M, stopping at scale 4.
            int scale = 1;
            double preScalePixels = options.outWidth * options.outHeight * (1.0d / Math.pow(scale, 2));
            while (preScalePixels > maxKB) {
                scale++;
                preScalePixels = options.outWidth * options.outHeight * (1.0d / Math.pow(scale, 2));
            }

            in = context.getContentResolver().openInputStream(uri);
            // Steps back one factor so the decoded image stays above the budget and the final
            // resize only shrinks it. In the example, scale 3 is requested; BitmapFactory may
            // round this down to a power of two (2), decoding 2000x1500.
            if (scale > 1) {
                scale--;
                final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = scale;
                bm = BitmapFactory.decodeStream(in, null, sampleOptions);
                int width = bm.getWidth();
                int height = bm.getHeight();
                // Height that keeps the aspect ratio at an area of maxKB: sqrt(1,000,000 /
                // (2000/1500)) ≈ 866, which gives a width of 866/1500*2000 ≈ 1154.
                double targetWH = Math.sqrt(maxKB / ((double)width/height));
                Bitmap scaled = Bitmap.createScaledBitmap(bm, (int) ((targetWH / height) * width), (int)targetWH, true);
                bm.recycle();
                bm = scaled;
            } else {
                // Scale 1 means the image already fits the budget, so it is decoded at full size.
                bm = BitmapFactory.decodeStream(in);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }
}
