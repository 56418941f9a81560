/*
 * Draws a horizontal progress bar with its percentage text riding just past the filled part: a
 * filled segment, the text, then a background segment to the right edge. Colours, sizes and values
 * come from styled attributes with defaults. onMeasure caches the view width, view height and
 * padded content width that onDraw relies on. The setters only store values and do not invalidate,
 * so a change shows on the next redraw.
 */
package com.zalnolio.camera.generatedocument.ui.upgrade;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalnolio.camera.AppResources;

public class PercentProgressView extends View {

    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private int contentWidth;//控件可用的宽读，除去padding的部分

    private float strokeWidth;//线宽
    private float textMargin; //文字和右侧线段的距离
    private int fillColor;// 填充的颜色
    private int backColor;// 背景的颜色
    private float progress;//当前的进度
    private float total;//总的进度
    private float textSize;// 字体的大小

    public PercentProgressView(Context context) {
        this(context, null);
    }

    public PercentProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Missing attributes fall back to red fill, gray background, progress 0, total 100, 20sp
        // text, a 4dp stroke and a 10dp text margin.
        TypedArray array = context.obtainStyledAttributes(attrs, AppResources.styleable.PercentProgressView);
        fillColor = array.getColor(1,
                Color.RED);
        backColor = array.getColor(6,
                Color.GRAY);
        progress = array.getFloat(0, 0f);
        total = array.getFloat(5, 100f);
        textSize = array.getDimension(4,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        strokeWidth = array.getDimension(2,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        textMargin = array.getDimension(3,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        array.recycle();

        //Paint 的配置
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One paint serves both the bars and the text; onDraw switches only its colour.
        paint.setTextSize(textSize);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(fillColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width always takes the spec size, whatever the measure mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = measureHeight(heightModel, heightSize);

        setMeasuredDimension(viewWidth, viewHeight);

        // Computed after setMeasuredDimension, so getMeasuredWidth already equals viewWidth here.
        contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

    }

    /**
     * 测量高度
     */
    private int measureHeight(int model, int size) {
        int height;
        switch (model) {
            case MeasureSpec.EXACTLY:
                height = size;
                break;
            default:
                // Without an exact size, height is the padding plus the larger of the stroke width
                // and the text line height (descent minus ascent). AT_MOST then caps it at the
                // given size.
                height = (int) (getPaddingTop() + getPaddingBottom() +
                        Math.max(strokeWidth, Math.abs(paint.descent() - paint.ascent())));
                if (model == MeasureSpec.AT_MOST) {
                    height = Math.min(height, size);
                }
                break;
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        paint.setColor(fillColor);
        //画进度条
        float percent = getPercent();
        // The cast truncates, so 0.456 becomes "45%".
        String str = (int) (percent * 100) + "%";
        float textLeft = paint.measureText(str);
        // Only the width left after the text and margin scales with progress, so the text still
        // fits at 100%. For example, content 300, text 40 and margin 10 give a filled length of
        // 250 * percent.
        canvas.drawRect(getPaddingLeft(), (viewHeight - strokeWidth) / 2,
                getPaddingLeft() + (contentWidth - textLeft - textMargin)
                        * percent, (viewHeight + strokeWidth) / 2, paint);


        //画百分比
        float baseText = Math.abs((paint.descent() + paint.ascent()) / 2);
        // The text starts half a margin after the filled end.
        canvas.drawText(str, getPaddingLeft() + (contentWidth - textLeft - textMargin) * percent + textMargin / 2, baseText + viewHeight / 2, paint);

        //画背景条
        paint.setColor(backColor);
        // The background starts one full margin plus the text width after the filled end, leaving
        // half a margin on each side of the text.
        canvas.drawRect(getPaddingLeft() + (contentWidth - textLeft - textMargin) * percent + textMargin + textLeft,
                (viewHeight - strokeWidth) / 2,
                viewWidth - getPaddingRight(),
                (viewHeight + strokeWidth) / 2, paint);
        canvas.restore();

    }

    public float getPercent() {
        float v = progress / total;
        // Values above 1 are clamped. There is no lower clamp.
        return v > 1 ? 1 : v;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }
}
