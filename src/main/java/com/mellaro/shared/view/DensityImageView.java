/*
 * A Fresco drawee view with helpers that load an image from a drawable resource or from a local
 * file. setImage(int) builds an explicit request and controller and centres the image unscaled.
 * The String and File overloads turn the path into a file Uri, pass it through
 * Utils.encodeNetworkUri and hand the result to setImageURI.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mellaro.shared.common.Utils;

import java.io.File;

public class DensityImageView extends SimpleDraweeView
{
    public DensityImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public DensityImageView(Context context) {
        super(context);
    }

    public DensityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DensityImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DensityImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Each call installs a new controller, which replaces whatever request the view was showing.
     */
    public void setImage(int resourceId)
    {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
        ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(resourceId).build();

        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).build();
        setController(controller);
    }

    public void setImage(String path)
    {
        setImage(new File(path));
    }

    /**
     * Leaves the scale type alone, so a CENTER type set earlier by setImage(int) stays in effect.
     */
    public void setImage(File file)
    {
        Uri uri = Uri.fromFile(file);
        setImageURI(Utils.encodeNetworkUri(uri));
    }

}
