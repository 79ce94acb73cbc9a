package com.wiyun.game.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

/**
 * Container view that will actually render remote content.
 */
final class AdContainer extends View {

    /**
     * Listener passed in at construction.
     */
    private AdContainerListener callback;
    
    /**
     * Background color preference.
     */
    private int backgroundColor = Color.BLACK;
    
    /**
     * Foreground text color preference.
     */
    private int textColor = Color.WHITE;

    /**
     * The ad info associated to this view.
     */
    final AdInfo ad;

    /**
     * Default typeface used for all rendering as a {@code static final} to
     * avoid extra allocation cycles.
     */
    private static final Typeface defaultTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Paint object that is used to draw and measure all text.
     */
    private Paint textPaint;

    /**
     * Lines of text to render for wrapping.
     */
    private String[] wrappedLines;

    /**
     * The current index of the first lines to render.
     */
    private int lineIndex;

    /**
     * The time the view last switched lines. Used to animate the pager for long text.
     */
    private long lastSwitchTime;

    /**
     * Set while the pager-style animation fades the current lines out and the next lines in.
     */
    private boolean fadingOut;

    /**
     * Used during the pager-style animation when this view is getting faded out, this field
     * indicates when the fade started.
     */
    private long fadeStartTime;

    /**
     * Creates a container that renders {@link #ad}.
     * 
     * @param context the context in which this exists on.
     * @param ad ad content to wrap.
     * @param callback listener for this container.
     */
    public AdContainer(Context context, AdInfo ad, AdContainerListener callback) {
        super(context);
        this.ad = ad;
        this.callback = callback;
        // Only a container that has an ad takes focus and clicks; with a null ad, onDraw draws
        // nothing and launchAdTarget returns at once.
        if (ad != null) {
            setFocusable(true);
            setClickable(true);
        }

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(defaultTypeface);
        // Initial size only; drawTextLines sets the size again before each text draw.
        textPaint.setTextSize(getTextSize());
    }

    /**
     * Trims a string of leading and/or trailing spaces.
     * 
     * @param s the String to trim spaces from
     * @param trailingOnly {@code true} if only trailing spaces should be trimmed
     * @return a potentially new trimmed string
     */
    private static String trimLine(String s, boolean trailingOnly) {
        String ret = s;
        if (trailingOnly) {
            int end;
            // Walks back past every character at or below a space, so control characters are
            // stripped along with spaces.
            for (end = s.length() - 1; end >= 0 && s.charAt(end) <= ' '; end--) {
                /* no body */
            }
            // When the scan ends at index 0 or -1 (nothing, or only the first character, is left),
            // the input is returned as it stands.
            if (end <= 0) {
                ret = s;
            } else {
                ret = s.substring(0, end + 1);
            }
        } else {
            // Used for lines that begin after a width-forced break, so a leading space from the
            // split is dropped too.
            ret = s.trim();
        }
        return ret;
    }

    /**
     * Draws the bitmap identified by {@link AdInfo#backgroundBitmap}.
     * 
     * @param c the canvas to draw the bitmap on
     */
    private void drawBackgroundImage(Canvas c) {
        Bitmap b = ad.backgroundBitmap;
        if (b == null) {
            return;
        }
        final int width = b.getWidth();
        final int height = b.getHeight();

        final int vw = getWidth();
        final int vh = getHeight();

        // Ratios above 1 mean the bitmap is bigger than the view. Example: a 100x60 bitmap in a
        // 50x50 view gives 1.2 and 2.0.
        float heightRatio = (float) height / (float) vh;
        float widthRatio = (float) width / (float) vw;

        // Only shrinks, never enlarges, and keeps the aspect ratio. With scale 2.0 the 100x60
        // bitmap becomes 50x30, drawn at (0,10).
        if (heightRatio > 1.0f || widthRatio > 1.0f) {
            float scale = Math.max(heightRatio, widthRatio);
            int h = (int) ((float) height / scale);
            int w = (int) ((float) width / scale);
            int sx = (vw - w) / 2;
            int sy = (vh - h) / 2;
            drawBitmapIn(c, new Rect(sx, sy, sx + w, sy + h), b);
        } else {
            // A bitmap that already fits is centered at its own size.
            int sx = (vw - width) / 2;
            int sy = (vh - height) / 2;
            Rect dest = new Rect(sx, sy, sx + width, sy + height);
            drawBitmapIn(c, dest, b);
        }
    }

    /**
     * Fills a rectangle with a solid color and a top to bottom gradient over that.
     * 
     * @param c the canvas to render onto
     * @param r the rectangle to render into
     * @param color the rectangle's primary color
     */
    private static void fillRect(Canvas c, Rect r, int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
        c.drawRect(r, p);
        // A white wash at 0x66 alpha (about 40%) fades to transparent. The end y is r.height(),
        // which is the bottom edge for the rects passed here, since their top is 0.
        p.setShader(new LinearGradient(r.left, r.top, r.left, r.height(), 0x66FFFFFF, 0x00000000,
                Shader.TileMode.MIRROR));
        c.drawRect(r, p);
        p.setShader(null);
    }

    /**
     * Draws a bitmap resized within rectangle r on the canvas c.
     * 
     * @param c the canvas onto which the bitmap will be drawn
     * @param r the rectangle into which the bitmap will be drawn
     * @param b the bitmap this will be drawing
     */
    private static void drawBitmapIn(Canvas c, Rect r, Bitmap b) {
        Paint p = new Paint();
        // The whole bitmap is stretched to fill r; callers size r to keep proportions.
        Rect source = new Rect(0, 0, b.getWidth(), b.getHeight());
        c.drawBitmap(b, source, r, p);
    }

    /**
     * Returns the desired text size.
     * 
     * @return the size of text to render inside a text ad
     */
    private float getTextSize() {
        // Only type 1 ads supply their own text size; every other case uses 14.
        if (ad == null || ad.adType != 1) {
            return 14.0f;
        }
        return ad.textSize;
    }

    /**
     * Draws all the lines that the ad contains in a scrolling style.
     * 
     * @param c the canvas to draw onto
     * @param r the rectangle which is available to draw into
     * @param textColor the color of the text to draw
     */
    private void drawTextLines(Canvas c, Rect r, int textColor) {
        String s = ad.text;
        if (s == null) {
            return;
        }
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(textColor);

        // Wrapping is computed once, on the first draw, and then cached; later size changes do not
        // rewrap. The 25 px taken off allows for margins.
        if (wrappedLines == null) {
            wrappedLines = breakTextIntoLines(s, textPaint, r.width() - (12 + 12 + 1));
            lineIndex = 0;
            lastSwitchTime = System.currentTimeMillis();
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float line_height = fm.descent - fm.ascent;

        // One or two lines are drawn still, with no paging. The block is centered as if it held
        // two lines, and subtracting the ascent turns the top into a baseline.
        if (wrappedLines.length < 3) {
            float start_y = (r.height() - line_height - line_height) / 2f - (int) textPaint.ascent();
            for (String line : wrappedLines) {
                c.drawText(line, r.left, start_y, textPaint);
                start_y += line_height;
            }
        } else {
            long now = System.currentTimeMillis();
            // Paging starts once 5000 ms have passed since the last switch. With only the 3000 ms
            // redraws below, that is the second redraw, about 6 s after the switch.
            if (!fadingOut && now > lastSwitchTime + 5000) {
                lastSwitchTime = now;
                fadingOut = true;
                fadeStartTime = now;
            }

            if (!fadingOut) {
                textPaint.setAlpha(255);

                // A page holds at most two lines; the last page may hold one.
                int pageLineCount = Math.min(2, wrappedLines.length - lineIndex);
                float total = pageLineCount * line_height;
                float start_y = (r.height() - total) / 2f - (int) textPaint.ascent();
                for (int i = 0; i < pageLineCount; i++) {
                    c.drawText(wrappedLines[lineIndex + i], r.left, start_y, textPaint);
                    start_y += line_height;
                }

                // Schedules the redraw that will eventually start the next fade.
                postInvalidateDelayed(3000l);
            } else {
                // Alpha runs from 1 to 0 over 1000 ms. Example: 250 ms in gives 0.75, which is
                // paint alpha 191.
                float alpha = 1f - ((float) (now - fadeStartTime)) / 1000f;
                alpha = Math.max(0, alpha);
                textPaint.setAlpha((int) (255 * alpha));

                int outgoingLineCount = Math.min(2, wrappedLines.length - lineIndex);
                float outgoingHeight = outgoingLineCount * line_height;
                // The outgoing lines' positions are scaled by alpha, so they slide from the
                // centered block up and out past the top edge as alpha reaches 0.
                float outgoingBottom = (r.height() - outgoingHeight) / 2f + outgoingHeight;
                c.drawText(wrappedLines[lineIndex], r.left, outgoingBottom * alpha - outgoingHeight
                        - fm.ascent, textPaint);
                if (outgoingLineCount > 1) {
                    c.drawText(wrappedLines[lineIndex + 1], r.left, outgoingBottom * alpha - fm.descent,
                            textPaint);
                }

                // Advances two lines and wraps with the modulo; if only one line was left, it
                // restarts at 0. With 5 lines the pages start at 0, 2, 4, then 0.
                int nextLineIndex = 0;
                if ((wrappedLines.length - lineIndex) >= 2) {
                    nextLineIndex = (lineIndex + 2) % wrappedLines.length;
                }
                int incomingLineCount = Math.min(2, wrappedLines.length - nextLineIndex);
                float incomingHeight = incomingLineCount * line_height;
                float incomingTop = (r.height() - incomingHeight) / 2f;
                // The incoming page uses the complementary alpha, so the two fades always sum to
                // 255.
                textPaint.setAlpha(255 - textPaint.getAlpha());
                // The incoming lines rise from the bottom edge (alpha 1) to their centered
                // position (alpha 0).
                c.drawText(wrappedLines[nextLineIndex], r.left, incomingTop + (r.height() - incomingTop)
                        * alpha - fm.ascent, textPaint);
                if (incomingLineCount > 1) {
                    c.drawText(wrappedLines[nextLineIndex+1], r.left, incomingTop + line_height +
                                    (r.height() - incomingTop) * alpha - fm.ascent, textPaint);
                }

                // Alpha is exactly 0 only after clamping, i.e. once 1000 ms or more have passed.
                // Then the page switch is committed.
                if (alpha == 0f) {
                    fadingOut = false;
                    postInvalidateDelayed(3000l);
                    lineIndex = nextLineIndex;
                    lastSwitchTime = now;
                } else {
                    // Redraws every 50 ms while fading, about 20 frames per second.
                    postInvalidateDelayed(50l);
                }
            }
        }
    }

    /**
     * Takes a long string of {@code text} and creates an array of strings that can individually fit
     * within a rendering width of {@code maxWidth} pixels.
     * 
     * @param text the text to measure and wrap
     * @param paint the paintbrush to measure with
     * @param maxWidth the maximum width a line can be
     */
    private static String[] breakTextIntoLines(String text, Paint paint, float maxWidth) {
        if (null == text) {
            return null;
        }

        final char[] srcChars = text.toCharArray();
        final int nSrcChars = srcChars.length;

        // Reserves one "0" width as a margin, so every line ends at least that much short of
        // maxWidth.
        final float width_of_widest_character = paint.measureText("0");

        maxWidth -= width_of_widest_character;

        final LinkedList<String> lines = new LinkedList<String>();
        int index, start_index, last_whitespace, last_non_space, nBytesToDraw;
        start_index = last_whitespace = last_non_space = 0;
        float measured_width;
        boolean trim_trailing_only = true;
        boolean should_break_line;
        boolean is_whitespace;
        boolean is_hyphen;
        boolean is_forward_slash;
        boolean is_newline;
        boolean is_carriage_return;
        for (index = 0; index < nSrcChars; index++) {
            is_newline = '\n' == srcChars[index];
            is_forward_slash = '/' == srcChars[index];
            is_hyphen = '-' == srcChars[index];
            is_whitespace = ' ' == srcChars[index];
            is_carriage_return = '\r' == srcChars[index];

            // Both \n and \r force a break. A \n also appends an empty line after the line.
            should_break_line = is_newline || is_carriage_return;

            // Measures only the text before the current character, so a break triggers on the
            // first character that would overflow.
            measured_width = paint.measureText(srcChars, start_index, index - start_index);

            // The break goes at the newline itself, otherwise at the last space, slash or hyphen
            // inside this line, otherwise one character back as a hard split.
            if (should_break_line || (measured_width > maxWidth)) {
                if (should_break_line) {
                    nBytesToDraw = index;
                } else if (last_whitespace > start_index) {
                    nBytesToDraw = last_whitespace;
                } else {
                    nBytesToDraw = index - 1;
                }

                lines
                        .add(trimLine(text.substring(start_index, nBytesToDraw),
                                trim_trailing_only));

                if (should_break_line) {
                    start_index = nBytesToDraw + 1;
                    if (is_newline) {
                        lines.add("");
                    }
                    trim_trailing_only = true;
                } else {
                    // After a width-forced break, the next line is trimmed at both ends. After an
                    // explicit newline, only trailing space is removed, so indentation is kept.
                    trim_trailing_only = false;
                    start_index = nBytesToDraw;
                }

            }
            if (is_forward_slash || is_hyphen) {
                // The break point goes after a slash or hyphen, so that character stays on the
                // current line.
                last_whitespace = index + 1;
            }
            // a space moves the break point to just after the last non-space character
            if (is_whitespace) {
                last_whitespace = last_non_space + 1;
            } else {
                last_non_space = index;
            }
        }
        // The remainder is always added, so the result has at least one entry, even for empty
        // text.
        lines.add(trimLine(text.substring(start_index), trim_trailing_only));

        String[] toreturn = new String[lines.size()];
        lines.toArray(toreturn);
        return toreturn;
    }

    /**
     * Launches the click target associated to {@code ad} after starting a
     * {@link ClickRecorderThread} for this view.
     */
    private void launchAdTarget() {
        if (null == ad) {
            return;
        }

        // Clears the highlight before leaving the view.
        if (isPressed()) {
            setPressed(false);
        }

        // The application context outlives this view. Starting activities from it needs
        // FLAG_ACTIVITY_NEW_TASK, which every branch adds.
        Context context = getContext().getApplicationContext();

        // Started on every click with an ad, whatever the mime type, before the target is opened.
        ClickRecorderThread clickRecorder = new ClickRecorderThread(this, context);
        clickRecorder.start();

        Intent intent = null;

        // Each branch catches and logs failures such as no app handling the intent, so a click
        // never throws to the host.
        if ("text/html".equals(ad.mimeType) || "application/x-app-store".equals(ad.mimeType)) {
            Uri uri = Uri.parse(ad.clickTarget);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("WiYun", "Could not open viewer on ad click to " + ad.clickTarget, e);
            }
        } else if ("text/x-phone-number".equals(ad.mimeType)) {
            // ACTION_CALL requires the CALL_PHONE permission; without it the dialer is opened
            // instead.
            final boolean can_call_directly = PackageManager.PERMISSION_GRANTED == getContext()
                    .checkCallingOrSelfPermission("android.permission.CALL_PHONE");

            if (can_call_directly) {
                intent = new Intent(Intent.ACTION_CALL);
            } else {
                /* This won't actually dial, the user will need to hit "call" */
                intent = new Intent(Intent.ACTION_DIAL);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + ad.clickTarget));
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("WiYun", "Could not call phone number " + ad.clickTarget, e);
            }
        } else if ("text/x-sms-number".equals(ad.mimeType)) {
            /*
             * Open up a pre-populated sms screen with the recipient and body set
             */
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("smsto:" + ad.clickTarget));
            // The SMS body is prefilled from the subtitle only when it is non-empty.
            if (!TextUtils.isEmpty(ad.subtitle)) {
                intent.putExtra("sms_body", ad.subtitle);
            }
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("WiYun", "Could not send sms to number " + ad.clickTarget, e);
            }
        } else if ("audio/mp3".equals(ad.mimeType) || "video/3gpp".equals(ad.mimeType) ||
                    "video/mp4".equals(ad.mimeType)) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passing the mime type lets a media player, not only a browser, claim the intent.
            intent.setDataAndType(Uri.parse(ad.clickTarget), ad.mimeType);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("WiYun", "Could not open browser on ad click to " + ad.clickTarget, e);
            }
        } else if ("application/x-map".equals(ad.mimeType)) {
            Uri uri = null;
            if (ad.clickTarget.startsWith("addr://")) {
                uri = Uri.parse(String.format("geo:0,0?q=%s",
                        ad.clickTarget.substring("addr://".length())));
            } else if (ad.clickTarget.startsWith("loc://")) {
                int pin = ad.clickTarget.lastIndexOf('@');
                String coords = null;
                String name = null;

                if (pin == -1) {
                    coords = ad.clickTarget.substring("loc://".length());
                    name = null;
                } else {
                    coords = ad.clickTarget.substring("loc://".length(), pin);
                    name = ad.clickTarget.substring(pin + 1);
                }

                final StringBuilder builder = new StringBuilder();
                builder.append("http://maps.google.com/maps?q=");
                builder.append(coords);
                if (!TextUtils.isEmpty(name)) {
                    builder.append('(').append(name).append(')');
                }

                uri = Uri.parse(builder.toString());
            } else if (ad.clickTarget.startsWith("http://")) {
                uri = Uri.parse(ad.clickTarget);
            }
            if (uri != null) {
                /*
                 * Target the Google Maps activity when that app is installed
                 */
                intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // getPackageInfo throws when the package is absent, so the intent stays
                    // implicit and any handler may open it.
                    if (getContext().getPackageManager().getPackageInfo("com.google.android.apps.maps", 0) != null) {
                        intent.setComponent(new ComponentName("com.google.android.apps.maps",
                                                    "com.google.android.maps.MapsActivity"));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    /* ignore */
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e("WiYun", "Could not open google map on ad click to " + ad.clickTarget, e);
                }
            }
        }
    }

    /**
     * Returns the ad that the view represents.
     * 
     * @return the ad associated to this view
     */
    protected final AdInfo getAd() {
        return ad;
    }

    /**
     * Changes the color of the foreground text to the one requested.
     * 
     * @param color the color to use
     */
    public final void setTextColor(int color) {
        /* Force full opacity. */
        textColor = 0xFF000000 | color;

        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                // The event is local to this view and the bounds are in the parent's coordinates.
                float x = event.getX() + getLeft();
                float y = event.getY() + getTop();
                int left = getLeft();
                int top = getTop();
                int right = getRight();
                int bottom = getBottom();
                // Leaving the bounds drops the press, so a release there does not launch.
                if (x < left || x > right || y < top || y > bottom) {
                    setPressed(false);
                } else {
                    setPressed(true);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Launches only when the press survived to release. The event is still passed to
                // View afterwards.
                if (isPressed()) {
                    launchAdTarget();
                }
                setPressed(false);
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        /*
         * Any exception raised while drawing is logged instead of being
         * propagated to the host application
         */
        try {
            super.onDraw(canvas);
            if (ad == null) {
                return;
            }

            // Coordinates are local to this view, with top and left at 0.
            final Rect bounds = new Rect(0, 0, getWidth(), getHeight());

            final Bitmap image = ad.imageBitmap;
            final Bitmap backgroundImage = ad.backgroundBitmap;
            final int barHeight = bounds.height();

            Rect artworkSquare = null;

            Rect textBox = null;
            if (image != null) {
                final int width = image.getWidth();
                final int height = image.getHeight();

                final boolean isSquare = width == height;

                if (isSquare) {
                    int side = width;
                    // A square icon with sides outside 24..40 is drawn at 40. Example: 48x48 on a
                    // 50 px bar becomes 40x40 with a 5 px offset.
                    if (side > 40 || side < 24) {
                        side = 40;
                    }
                    final int offset = (barHeight - side) / 2;
                    artworkSquare = new Rect(bounds.left + offset, bounds.top + offset,
                            bounds.left + offset + side, bounds.top + offset + side);
                    textBox = new Rect(offset + artworkSquare.right, bounds.top, bounds.right - 8,
                            bounds.bottom);
                } else {
                    final boolean widthGreater = width > height;
                    int max = widthGreater ? width : height;
                    int twidth, theight;

                    // The longer side becomes 40 and the other scales down with integer division.
                    // Example: 80x40 becomes 40x20.
                    if (max > 40 || max < 24) {
                        if (widthGreater) {
                            twidth = 40;
                            theight = (height * 40) / width;
                        } else {
                            theight = 40;
                            twidth = (width * 40) / height;
                        }
                    } else {
                        twidth = width;
                        theight = height;
                    }
                    int ypad = (barHeight - theight) / 2;
                    // The icon is centered inside a bar-height square at the left edge.
                    int xpad = (barHeight - twidth) / 2;
                    artworkSquare = new Rect(bounds.left + xpad, bounds.top + ypad, bounds.left
                            + xpad + twidth, bounds.top + ypad + theight);
                    textBox = new Rect(xpad + artworkSquare.right, bounds.top, bounds.right - 8,
                            bounds.bottom);
                }
            } else {
                textBox = new Rect(bounds.left + 8, bounds.top, bounds.right - 8, bounds.bottom);
            }

            // When pressed: orange fill, black text, and no focus ring.
            if (isPressed()) {
                fillRect(canvas, bounds, 0xFFFFB400);
                // A background image replaces the text entirely.
                if (backgroundImage != null) {
                    drawBackgroundImage(canvas);
                } else {
                    drawTextLines(canvas, textBox, Color.BLACK);
                }
            } else {
                fillRect(canvas, bounds, backgroundColor);
                if (backgroundImage != null) {
                    drawBackgroundImage(canvas);
                } else {
                    drawTextLines(canvas, textBox, textColor);
                }
                if (hasFocus()) {
                    // Moves the ring down 1 px; restored afterwards because bounds is used again
                    // below.
                    bounds.top += 1;
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setColor(0xFFEE7F27);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2f);
                    p.setPathEffect(new CornerPathEffect(3));
                    Path path = new Path();
                    path.addRoundRect(new RectF(bounds), 3f, 3f, Path.Direction.CW);
                    canvas.drawPath(path, p);
                    bounds.top -= 1;
                }
            }
            // The icon is drawn after the fill and background so it stays on top.
            if (image != null) {
                drawBitmapIn(canvas, artworkSquare, image);
            }

            if (backgroundImage != null && isPressed()) {
                // A translucent white wash is the only press feedback over a background image.
                canvas.drawColor(0x33FFFFFF);
            }

            // The badge goes in the top-right quarter and is capped to half the bar minus 2 px. It
            // is decoded on every draw.
            Bitmap badge = BitmapFactory.decodeByteArray(AdIcons.badgeIcon, 0,
                    AdIcons.badgeIcon.length);
            if (badge != null) {
                int iw = badge.getWidth();
                if (iw > barHeight / 2) {
                    iw = barHeight / 2 - 2;
                }
                int ih = badge.getHeight();
                if (ih > barHeight / 2) {
                    ih = barHeight / 2 - 2;
                }
                int hoffset = (barHeight / 2 - ih) / 2;
                int hstart = (barHeight / 2 - iw) / 2;
                int badgeLeft = bounds.right - iw - hstart;
                drawBitmapIn(canvas, new Rect(badgeLeft, hoffset + 3, badgeLeft + iw, hoffset + ih + 3), badge);
                // Frees the per-draw bitmap at once instead of waiting for collection.
                badge.recycle();
            }

            Bitmap cta = null;
            if ("text/html".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.webIcon, 0, AdIcons.webIcon.length);
            } else if ("text/x-phone-number".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.phoneIcon, 0, AdIcons.phoneIcon.length);
            } else if ("text/x-sms-number".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.smsIcon, 0, AdIcons.smsIcon.length);
            } else if ("audio/mp3".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.audioIcon, 0, AdIcons.audioIcon.length);
            } else if ("video/3gpp".equals(ad.mimeType) || "video/mp4".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.videoIcon, 0, AdIcons.videoIcon.length);
            } else if ("application/x-map".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.mapIcon, 0, AdIcons.mapIcon.length);
            } else if ("application/x-app-store".equals(ad.mimeType)) {
                cta = BitmapFactory.decodeByteArray(AdIcons.appStoreIcon, 0, AdIcons.appStoreIcon.length);
            }
            // The call-to-action icon is drawn square at its width, in the bottom-right quarter.
            if (cta != null) {
                int iw = cta.getWidth();
                if (iw > barHeight / 2) {
                    iw = barHeight / 2 - 2;
                }
                int ioffset = (barHeight / 2 - iw) / 2;
                int istart = barHeight / 2 + ioffset;
                int ctaLeft = bounds.right - iw - ioffset;
                drawBitmapIn(canvas, new Rect(ctaLeft, istart + 2, ctaLeft + iw, istart + iw + 2), cta);
                cta.recycle();
            }
        } catch (Exception e) {
            Log.e("WiYun", "Exception raised during onDraw.", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Log.isLoggable("WiYun", Log.VERBOSE)) {
            Log.v("WiYun", "onKeyDown: keyCode=" + keyCode);
        }

        // Enter and center mark the press here; onKeyUp launches.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Launches on release of these keys even if no matching key-down was seen. Every key-up
        // clears the press.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            launchAdTarget();
        }
        setPressed(false);
        return super.onKeyUp(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The preferred height is 50: AT_MOST is capped at 50, UNSPECIFIED becomes 50, and EXACTLY
        // is taken as given.
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min(50, measuredHeight);
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                measuredHeight = 50;
                break;
        }

        // Type 2 ads need exactly 50 px; any other height collapses the view to 0x0. Example:
        // AT_MOST 40 gives 40, then 0.
        if (measuredHeight != 50 && ad != null && ad.adType == 2) {
            Log.w("WiYun", "Cannot render the ad into " + measuredHeight + " vertical pixels " + "because it must be 50 tall.");
            measuredHeight = 0;
        }

        int measuredWidth;
        if (measuredHeight != 0) {
            // Width is taken from the spec whatever its mode.
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            measuredWidth = 0;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);

        if (Log.isLoggable("WiYun", Log.DEBUG)) {
            Log.d("WiYun", "AdContainer.onMeasure() determined the ad to be " + measuredWidth + "x" + measuredHeight + " pixels.");
        }
    }

    /**
     * Sets the background color to use.
     * 
     * @param color the new color for the background.
     */
    @Override
    public final void setBackgroundColor(int color) {
        /* Force full opacity. */
        backgroundColor = 0xFF000000 | color;

        postInvalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#setPressed(boolean)
     */
    @Override
    public final void setPressed(boolean pressed) {
        // Skips repeated calls, which arrive on every move event, to avoid extra redraws.
        if (isPressed() == pressed) {
            return;
        }
        super.setPressed(pressed);
        invalidate();
    }
}
