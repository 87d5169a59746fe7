// Stand-in for the ads library's banner view: an ad service is not rebuilt here, so it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
