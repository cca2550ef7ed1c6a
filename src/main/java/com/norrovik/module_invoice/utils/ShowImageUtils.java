/*
 * Loads images into an ImageView with Glide. showImage fetches a URL using the shared options from
 * getRequestOptions, with the launcher icon as both placeholder and error image. showGIFImage
 * plays a resource id as an animated GIF. Both methods print and swallow any exception.
 */
package com.norrovik.module_invoice.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.norrovik.module_base.R;

/**
 * 图片加载类
 */
public class ShowImageUtils {

    /**
     * 配置参数
     */
    public static RequestOptions getRequestOptions(int defaultImg) {
        // The same defaultImg is shown while loading and when loading fails, and ALL keeps both
        // the fetched data and the transformed result in the disk cache.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)//设置磁盘缓存全部缓存
                .dontAnimate()//关闭动画
                .fitCenter()
                .placeholder(defaultImg)//加载中显示默认图片
                .error(defaultImg);//加载失败显示默认图片
        return options;
    }

    /**
     * 加载网络图片
     */
    public static void showImage(Context context, String url, ImageView imageView) {
        // Exceptions thrown while building the request, such as Glide.with rejecting a destroyed
        // activity, are only printed, and the view is left as it was.
        try {
            Glide.with(context)
                    .load(url)
                    .apply(getRequestOptions(R.mipmap.ic_launcher))
                    .into(imageView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 加载本地gif图片
     */
    public static void showGIFImage(Context context, int sourceDate, ImageView imageView){
        try {
            // sourceDate is a resource id, which asGif decodes as an animated GIF.
            Glide.with(context)
                    .asGif()
                    .load(sourceDate)
                    .into(imageView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
