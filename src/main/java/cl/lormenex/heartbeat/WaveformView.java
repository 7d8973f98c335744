package cl.lormenex.heartbeat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Visualizador tipo waveform de grabadora.
 *
 * Guarda las ultimas N amplitudes (rms normalizado [0..1]). Cada nueva muestra
 * empuja las anteriores hacia la izquierda. La altura de la barra se calcula
 * en funcion del RMS. Centrada vertical.
 */
public class WaveformView extends View {

    private static final int BAR_COUNT = 96;    // numero de barras visibles

    private final Paint barPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint bgPaint = new Paint();
    /**
     * In live mode this is a circular buffer. writeIdx marks the oldest value, which is the next
     * one overwritten.
     */
    private final float[] bars = new float[BAR_COUNT];
    private int writeIdx = 0;
    private boolean isStatic = false;

    public WaveformView(Context c) { super(c); init(); }
    public WaveformView(Context c, AttributeSet a) { super(c, a); init(); }
    public WaveformView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        barPaint.setColor(0xFF22D3EE);
        barPaint.setStrokeWidth(0f);
        barPaint.setAntiAlias(false);
        linePaint.setColor(0x33FFFFFF);
        linePaint.setStrokeWidth(1f);
        bgPaint.setColor(0xFF0F172A);
    }

    /** Alimenta con samples PCM 16 bits de un buffer; calcula RMS y empuja una barra. */
    public void feed(short[] data, int n) {
        if (isStatic) return;
        bars[writeIdx] = rms(data, n);
        writeIdx = (writeIdx + 1) % BAR_COUNT;
        postInvalidate();
    }

    /** RMS normalizado [0..1] de los primeros n samples PCM 16 bits. */
    static float rms(short[] data, int n) {
        long sum = 0;
        // Squares are summed in a long. A squared short reaches 2^30, so two samples would already
        // overflow an int.
        for (int i = 0; i < n; i++) sum += (long) data[i] * data[i];
        // RMS / 32768 -> [0..1]
        float rms = (float) Math.sqrt((double) sum / Math.max(1, n)) / 32768f;
        if (rms > 1f) rms = 1f;
        return rms;
    }

    /** Carga un audio grabado (vector de amplitudes pre calculadas) en modo estatico. */
    public void setStatic(float[] amplitudes) {
        isStatic = true;
        // At most BAR_COUNT values are used, and extra amplitudes are dropped.
        int n = Math.min(amplitudes.length, BAR_COUNT);
        // repartir las amplitudes a lo largo de las barras desde el inicio
        for (int i = 0; i < BAR_COUNT; i++) bars[i] = 0f;
        for (int i = 0; i < n; i++) {
            // Fewer values are spread across the width. 48 values land on bars 0, 2, 4 ... 94, and
            // the bars between stay empty.
            int idx = (int) ((long) i * BAR_COUNT / Math.max(1, n));
            if (idx < BAR_COUNT) bars[idx] = Math.min(1f, amplitudes[i]);
        }
        writeIdx = 0;
        barPaint.setColor(0xFFFACC15);
        postInvalidate();
    }

    /** Resetea a modo animado (live). */
    public void reset() {
        isStatic = false;
        barPaint.setColor(0xFF22D3EE);
        for (int i = 0; i < BAR_COUNT; i++) bars[i] = 0f;
        writeIdx = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, bgPaint);
        // linea central
        canvas.drawLine(0, h / 2f, w, h / 2f, linePaint);
        float barW = (float) w / BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Live mode starts at writeIdx, so the oldest sample is drawn on the left and the
            // newest on the right. Static mode draws in array order.
            int idx = isStatic ? i : (writeIdx + i) % BAR_COUNT;
            float amp = bars[idx];
            // Full amplitude fills 95% of the height, centered on the middle line.
            float barH = amp * (0.95f * h);
            float cx = i * barW + barW / 2f;
            float top = (h - barH) / 2f;
            float bot = top + barH;
            // Each bar is 80% of its slot. With a width of 960 the slot is 10 px and the bar 8 px.
            canvas.drawRect(cx - barW * 0.4f, top, cx + barW * 0.4f, bot, barPaint);
        }
    }
}
