package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Right-hand message console. Fixed bottom command-input row (when
 * configured) plus a scrolling log of recent messages, newest at the bottom.
 * Long messages wrap at the panel width; the console only draws complete (never
 * clipped) lines that fit in the panel.
 */
public class MessageConsole {
    /**
     * Past this count the oldest lines are dropped.
     */
    private static final int MAX_MESSAGES = 200;
    private static final float PAD = 10f;
    private static final float LINE_GAP = 4f;

    private final Deque<String> messages = new ArrayDeque<>();
    private final GlyphLayout layout = new GlyphLayout();

    // Per-frame hit boxes for the drawn log lines, recomputed by render().
    private final List<float[]> lineRects = new ArrayList<>(); // {x, topY, width, height}
    private final List<String> lineTexts = new ArrayList<>();
    private boolean optionsClickable;

    /** Mark that keywords/options are being asked — their lines highlight on hover. */
    public void setOptionsClickable(boolean clickable) { this.optionsClickable = clickable; }

    /** True for "x)" keyword-option lines (talk/buy/help/spell menus). */
    public static boolean isOptionLine(String line) {
        // Null counts as empty. "a) Buy" matches; "Hello)" and "-)" do not.
        String t = (line == null) ? "" : line.trim();
        return t.length() >= 2 && t.charAt(1) == ')'
                && Character.isLetterOrDigit(t.charAt(0));
    }

    /** The drawn line at screen (x, y) (bottom-left origin), or null — uses the
     *  most recent render's hit boxes. */
    public String lineAt(float x, float y) {
        for (int i = 0; i < lineRects.size(); i++) {
            float[] r = lineRects.get(i);
            // Boxes store their top edge and extend downward by their height.
            if (x >= r[0] && x <= r[0] + r[2] && y <= r[1] && y >= r[1] - r[3]) {
                return lineTexts.get(i);
            }
        }
        return null;
    }

    public void add(String message) {
        if (message == null || message.isEmpty()) return;
        // Each stored entry is one line. split drops trailing empty pieces, so a final newline
        // adds no blank line, but an inner blank line is kept.
        for (String line : message.split("\n")) {
            messages.addLast(line);
            while (messages.size() > MAX_MESSAGES) messages.removeFirst();
        }
    }

    /**
     * @param panelX  left edge of the console
     * @param panelW  console width
     * @param bottomY the screen-pixel Y where the console's own area starts
     * @param inputLabel command prompt ("Cast") or null to hide the input row
     * @param inputText  current typed text (shown with a cursor)
     */
    public void render(SpriteBatch batch, BitmapFont font, Texture white,
                       float panelX, float panelW, float bottomY, float screenH,
                       String inputLabel, String inputText) {
        // Opaque background so the map underneath never bleeds through.
        batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        // Fills from bottomY up to the screen top.
        batch.draw(white, panelX, bottomY, panelW, screenH - bottomY);
        batch.setColor(0.45f, 0.40f, 0.25f, 1f);
        batch.draw(white, panelX, bottomY, 2f, screenH - bottomY); // left divider
        batch.setColor(1f, 1f, 1f, 1f);

        float textX = panelX + PAD;
        float textW = panelW - 2f * PAD;
        float cursor = bottomY + PAD; // current baseline, growing upward

        // Command input at the very bottom.
        if (inputLabel != null) {
            layout.setText(font, inputLabel + ": " + inputText + "_", font.getColor(),
                    textW, Align.left, true);
            // BitmapFont draws downward from y, so the top goes at cursor plus the text height.
            font.draw(batch, layout, textX, cursor + layout.height);
            cursor += layout.height + 12f;
        }

        // Render the message log bottom-up, stopping at the panel top.
        lineRects.clear();
        lineTexts.clear();
        float mouseX = Gdx.input.getX();
        // Input y counts from the top; flipped to the bottom-left origin used here.
        float mouseY = screenH - Gdx.input.getY();
        Color baseColor = new Color(font.getColor());
        Iterator<String> it = messages.descendingIterator();
        while (it.hasNext()) {
            String msg = it.next();
            // A blank line is laid out as a space so it still takes one line's height.
            layout.setText(font, msg.isEmpty() ? " " : msg, baseColor, textW,
                    Align.left, true);
            float top = cursor + layout.height;
            // Each message draws whole or not at all; once one doesn't fit, every older one is
            // skipped too.
            if (top > screenH - PAD) break; // doesn't fit - older lines stay out
            // Hover highlight on keyword-option lines.
            boolean hover = optionsClickable && isOptionLine(msg)
                    && mouseX >= textX && mouseX <= textX + textW
                    && mouseY <= top && mouseY >= cursor;
            // Same text and width as before, so the height used for the box is unchanged.
            if (hover) layout.setText(font, msg, new Color(0.6f, 0.9f, 1f, 1f),
                    textW, Align.left, true);
            font.draw(batch, layout, textX, top);
            // The box reaches 4 px below the text, into the gap beneath it.
            lineRects.add(new float[]{textX, top, textW, layout.height + 4f});
            lineTexts.add(msg);
            cursor = top + LINE_GAP;
        }
        // Leaves the font colour as it was on entry.
        font.setColor(baseColor);
    }
}
