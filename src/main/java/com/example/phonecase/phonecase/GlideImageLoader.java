/*
 * Static helpers that start Glide loads into an ImageView from a drawable resource id or a URL
 * string, each with its own cache strategy and transformations. Most methods hand the request
 * straight to Glide. loadBitmap sends the decoded bitmap to both the view and an OnBitmapListener.
 * loadGif and loadGifWebP attach a RequestListener that adjusts the drawable once it is ready.
 * loadGifWebP keeps the latest animated WebP result in the shared static mWebpDrawable, shortens
 * its frame durations through reflection, limits its loop count and rewinds it to the first frame
 * when playback ends.
 */
package com.example.phonecase.phonecase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.lang.reflect.Field;

public class GlideImageLoader {
    /**
     * Written by each loadGifWebP call whose result is a WebpDrawable, so it holds only the most
     * recent one; a later request replaces it.
     */
    static WebpDrawable mWebpDrawable;

    /**
     * Plain resource load with Glide's default caching and no transformation; the request follows
     * the lifecycle of context.
     */
    public static void load(Context context, int drawableId, ImageView iv) {

        Glide.with(context)
                .load(drawableId)
                .into(iv);
    }

    /**
     * DiskCacheStrategy.ALL keeps both the fetched data and the decoded result on disk, so a
     * repeat load of the same url can be served from disk.
     */
    public static void load(Context context, String url, ImageView iv) {

        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
    }

    /**
     * Decodes to a Bitmap rather than a Drawable so the listener gets the pixels; the CustomTarget
     * takes the ImageView's place as target, so the view is filled by hand.
     */
    public static void loadBitmap(Context context, String url, ImageView iv, OnBitmapListener onBitmapListener) {
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The view gets the bitmap first, then the listener receives the same
                        // instance.
                        iv.setImageBitmap(resource);
                       onBitmapListener.onBitmap(resource);
                    }


                    // Called when Glide releases the bitmap; putting the placeholder in stops the
                    // view from drawing a bitmap Glide may reuse.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        iv.setImageDrawable(placeholder);
                    }
                });

    }



    /**
     * Callback for loadBitmap; onBitmap runs after the ImageView already shows the bitmap.
     */
    public interface OnBitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * centerCrop fills the view first, then circleCrop masks that result into a circle; both the
     * source and the final result are disk cached.
     */
    public static void loadAdapterCircle(Context context, String url, ImageView iv) {

        Glide.with(context)
                .load(url)
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv);

    }

    /**
     * Same chain as the url overload, keyed by a resource id instead.
     */
    public static void loadAdapterCircle(Context context, int resID, ImageView iv) {

        Glide.with(context)
                .load(resID)
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv);
    }

    public static void loadVideoFirst(Context context, String url, ImageView iv) {

        // apply sets the options of this request alone. frame(0) asks for the frame at time 0, the
        // first frame of the video.
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions()
                .frame(0)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        )
                .into(iv);
    }

    /**
     * playCount reaches setLoopCount only when the result is a GifDrawable; any other drawable
     * loads unchanged. RESOURCE caches only the decoded result on disk, not the source data.
     */
    public static void loadGif(Context context, int drawableId, ImageView iv, int playCount) {
        Glide.with(context)
                .load(drawableId)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its own failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource instanceof GifDrawable) {
                            ((GifDrawable) resource).setLoopCount(playCount);
                        }
                        // Returning false lets Glide still set the drawable into iv, with the loop
                        // count already applied.
                        return false;
                    }
                })
                .into(iv);
    }

    /**
     * Clears only Glide's in-memory cache; the disk cache is untouched. Glide requires this call
     * on the main thread.
     */
    public static void clear(Context context) {

        Glide.get(context).clearMemory();
    }

    /**
     * count is how many loops an animated WebP result plays before the end callback below rewinds
     * it.
     */
    public static void loadGifWebP(Context context, ImageView iv, int resID, int count) {


        // The same instance is used for static images and for every WebP frame, so both scale the
        // same way.
        CenterInside centerInside = new CenterInside();
        // optionalTransform applies a transformation only when the decoded type supports it; an
        // unsupported type loads untransformed instead of failing.
        Glide.with(context)
                .load(resID)
                .optionalTransform(centerInside)
                .optionalTransform(WebpDrawable.class,
                        new WebpDrawableTransformation(centerInside))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Shows the launcher icon in place of the failed image.
                        iv.setImageResource(R.mipmap.ic_launcher);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // Only animated WebP results get shortened frame durations and the
                        // end-of-play callback.
                        if (resource instanceof WebpDrawable) {
                            mWebpDrawable = (WebpDrawable) resource;

                            // Shorten long frame durations through reflection on the decoder
                            try {
                                Class drawable = mWebpDrawable.getClass();
                                // Walks private fields in turn: WebpDrawable.state, then
                                // WebpState.frameLoader, then WebpFrameLoader.webpDecoder; each
                                // needs setAccessible since none is public. If any name is
                                // missing, the catch below takes over.
                                Field drawableState = drawable.getDeclaredField("state");
                                drawableState.setAccessible(true);
                                Class webpState = Class.forName("com.bumptech.glide.integration.webp.decoder.WebpDrawable$WebpState");
                                Field frameLoaderState = webpState.getDeclaredField("frameLoader");
                                frameLoaderState.setAccessible(true);
                                Class webpFrameLoader = Class.forName("com.bumptech.glide.integration.webp.decoder.WebpFrameLoader");
                                Field webpDecoderField = webpFrameLoader.getDeclaredField("webpDecoder");
                                webpDecoderField.setAccessible(true);
                                // Read inside-out: the drawable's state, that state's frameLoader,
                                // then the loader's decoder.
                                WebpDecoder webpDecoder = (WebpDecoder) webpDecoderField.get(frameLoaderState.get(drawableState.get(resource)));
                                Field frameDurationsField = webpDecoder.getClass().getDeclaredField("mFrameDurations");
                                frameDurationsField.setAccessible(true);
                                // Field.get returns the array itself, so changing its elements
                                // changes the decoder's timings; the set call after the loop
                                // writes the same array back.
                                int[] frameDurations = (int[]) frameDurationsField.get(webpDecoder);
                                if(frameDurations.length > 0){
                                    for(int m=0;m<frameDurations.length;m++){
                                        int frameDuration = frameDurations[m];
                                        // Only durations above 30 are cut, each by 15: 100 becomes
                                        // 85 and 31 becomes 16, while 30 and below stay as they
                                        // are, so every cut value stays above 15.
                                        if(frameDuration > 30){
                                            frameDuration -= 15;
                                            frameDurations[m] = frameDuration;
                                        }
                                    }
                                }
                                frameDurationsField.set(webpDecoder,frameDurations);

                            } catch (Exception e) {
                                // A reflection failure is only logged; the drawable keeps its
                                // decoded timings and the loop count below still applies.
                                e.printStackTrace();
                            }

                            // Play count times, then rewind to the first frame and unregister the callback
                            mWebpDrawable.setLoopCount(count);
                            // Registered on each ready WebP result and removed in onAnimationEnd,
                            // so repeated plays of one drawable don't collect callbacks.
                            Animatable2Compat.AnimationCallback animationCallback = new Animatable2Compat.AnimationCallback() {
                                @Override
                                public void onAnimationStart(Drawable drawable) {
                                    super.onAnimationStart(drawable);
                                }

                                @Override
                                public void onAnimationEnd(Drawable drawable) {
                                    super.onAnimationEnd(drawable);
                                    // The cast holds because this callback is only ever registered
                                    // on a WebpDrawable.
                                    WebpDrawable ended = (WebpDrawable) drawable;
                                    // Once the loops are used up the drawable is stopped;
                                    // startFromFirstFrame then stop leaves the first frame showing
                                    // instead of the last.
                                    if (!ended.isRunning()) {
                                        ended.startFromFirstFrame();
                                        ended.stop();
                                    }
                                    ended.unregisterAnimationCallback(this);
                                }
                            };
                            mWebpDrawable.registerAnimationCallback(animationCallback);
                        }
                        // Returning false lets Glide put the drawable into iv as usual.
                        return false;
                    }
                })
                .into(iv);
    }

}
