/*
 * Shows a thumbnail image together with an optional number label, both looked up among this
 * layout's inflated children. Callers pass a bitmap and rotation to showThumbnail, and use
 * setNumber or hideNumber to manage the count.
 */
package com.zalnolio.camera.generatedocument.ui.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;

public class ThumbnailLayout extends RelativeLayout {

    private ThumbnailView thumbnailView;
    private TextView numberView;

    public ThumbnailLayout(Context context) {
        this(context, null);
    }

    public ThumbnailLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up only once inflation finishes. If either child is absent, its
        // field stays null and every public method skips that child.
        thumbnailView = (ThumbnailView) findViewById(R.id.thumbnail);
        numberView = (TextView) findViewById(R.id.thumbnail_num);
    }

    public void showThumbnail(Bitmap thumbnail, int rotation) {
        // The layout itself becomes visible even when no thumbnail child was found.
        setVisibility(VISIBLE);
        if (thumbnailView != null){
            thumbnailView.setVisibility(VISIBLE);
            thumbnailView.setThumbnail(thumbnail,rotation);
        }
    }

    public void setNumber(int num){
        if (numberView != null){
            numberView.setVisibility(VISIBLE);
            numberView.setText(String.valueOf(num));
        }
    }

    public void hideNumber(){
        if (numberView != null){
            // The text is cleared and the view set to GONE, so the label takes no space until
            // setNumber shows it again.
            numberView.setText("");
            numberView.setVisibility(GONE);
        }
    }

}
