// Replacement of the short name androidx.i.a.b$a_2$1 (the task that makes a palette off the UI
// thread), handing on to androidx.palette.graphics.Palette.Builder.generate().
package androidx.i.a;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class b$a_2$1 extends AsyncTask<Bitmap, Void, b> {
    private final b.a_2 builder;
    private final b.c listener;

    public b$a_2$1(b.a_2 builder, b.c listener) {
        this.builder = builder;
        this.listener = listener;
    }

    @Override
    protected b doInBackground(Bitmap... bitmaps) {
        try {
            return new b(builder.builder.generate());
        } catch (Exception e) {
            Log.e("Palette", "Exception thrown during async generate", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(b palette) {
        listener.a(palette);
    }
}
