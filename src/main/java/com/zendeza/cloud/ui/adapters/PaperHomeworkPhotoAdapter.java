/*
 * Shows homework photos in a grid. A null bitmap entry is the add-photo slot, and any other entry
 * is a taken photo with a delete badge. Each constructor binds the adapter to one of two fragments
 * and sets isPaper. Every tap handler checks isPaper to choose which fragment gets the call:
 * openCamera for the add slot, openViewPager for a photo, and deletePhoto for the badge. The
 * bitmap list comes from the caller, and the adapter never changes it itself.
 */
package com.zendeza.cloud.ui.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.MessageHomeworkFragment;
import com.zendeza.cloud.ui.PaperHomeworkPhotoFragment;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.SelectableRoundedImageView;

import java.util.List;

public class PaperHomeworkPhotoAdapter extends BaseAdapter {
    
    /**
     * Only the fragment passed to the constructor that was used is set; the other stays null, and
     * isPaper tells which one is live.
     */
    PaperHomeworkPhotoFragment mPaperHomeworkPhotoFragment;
    MessageHomeworkFragment mMessageHomeworkFragment;
    
    private LayoutInflater inflater;
    
    /**
     * Bitmaps in display order, shared with the caller; a null entry is drawn as the add slot.
     */
    List<Bitmap> paths;
    
    List<String> imageIds;
    
    private DisplayImageOptions mOptions;
    
    /**
     * true:paperhomework false:仅留言和拍照
     */
    boolean isPaper = true;
    
    /**
     * Paper homework mode: callbacks go to the photo fragment, and its context is used to inflate
     * rows.
     */
    public PaperHomeworkPhotoAdapter(PaperHomeworkPhotoFragment paperHomeworkPhotoFragment,
            List<Bitmap> paths) {
        this.mPaperHomeworkPhotoFragment = paperHomeworkPhotoFragment;
        this.paths = paths;
        inflater = LayoutInflater.from(mPaperHomeworkPhotoFragment.getActivityContext());
        isPaper = true;
        initOptions();
    }
    
    
    /**
     * Message homework mode: the same wiring, using the message fragment.
     */
    public PaperHomeworkPhotoAdapter(MessageHomeworkFragment messageHomeworkFragment,
            List<Bitmap> paths ) {
        this.mMessageHomeworkFragment = messageHomeworkFragment;
        this. paths=paths;
        inflater = LayoutInflater.from(mMessageHomeworkFragment.getActivityContext());
        isPaper = false;
        initOptions();
    }
    
    /**
     * Image loader options: integer sampling, the small default image for loading, empty URI and
     * failure, memory caching, and the application's headers passed as extra data for the
     * downloader.
     */
    private void initOptions() {
        mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ALPHA_8)
                .showImageOnLoading(R.drawable.ic_cache_img_default_small).
                showImageForEmptyUri(R.drawable.ic_cache_img_default_small).
                showImageOnFail(R.drawable.ic_cache_img_default_small).cacheInMemory(true)
                .extraForDownloader(
                        ((CloudApplication)CloudApplication.getInstance()).getHeaders()).build();
    }
    
    @Override
    public int getCount() {
        return paths.size();
    }
    
    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Captured as final so the click handlers know whether this cell is the add slot.
        final Bitmap bitmap = paths.get(position);
        ViewHolder viewholder = null;
        if (null == convertView) {
            viewholder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_homework_photo_gridview, parent, false);
            viewholder.mSelectableRoundedImageView =
                (SelectableRoundedImageView)convertView.findViewById(R.id.photo_image);
            viewholder.mDeleteImageView = (ImageView)convertView.findViewById(R.id.icon_delete);
            
            convertView.setTag(viewholder);
        }
        else {
            viewholder = (ViewHolder)convertView.getTag();
        }
        
        // The add slot gets a plain icon, no border and no delete badge; a photo gets a 1 dp
        // border and a visible badge. Both branches set all three, so a recycled cell does not
        // keep its previous look.
        if (bitmap == null) {
            viewholder.mSelectableRoundedImageView.setImageResource(R.drawable.bg_photo_icon);
            viewholder.mSelectableRoundedImageView.setBorderWidthDP(0.0f);
            viewholder.mDeleteImageView.setVisibility(View.GONE);
        }
        else {
            viewholder.mSelectableRoundedImageView.setImageBitmap(bitmap);
            viewholder.mSelectableRoundedImageView.setBorderWidthDP(1.0f);
            viewholder.mDeleteImageView.setVisibility(View.VISIBLE);
        }
        viewholder.mSelectableRoundedImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (null == bitmap) {
                    if (isPaper) {
                        // getCount includes every entry, the add slot too, so with five photos
                        // plus the slot the count is 6 and the limit toast shows instead of the
                        // camera.
                        if (getCount() >= 6) {
                            CloudToast.create(
                                    mPaperHomeworkPhotoFragment.getActivityContext(),
                                    mPaperHomeworkPhotoFragment.getActivityContext().getString(
                                            R.string.paper_homewor_photo_answer_limit), 2000)
                                    .show();
                        }
                        else {
                            mPaperHomeworkPhotoFragment.openCamera();
                        }
                    }
                    else {
                        if (getCount() >= 6) {
                            CloudToast.create(
                                    mMessageHomeworkFragment.getActivityContext(),
                                    mMessageHomeworkFragment.getActivityContext().getString(
                                            R.string.paper_homewor_photo_answer_limit), 2000)
                                    .show();
                        }
                        else {
                            mMessageHomeworkFragment.openCamera();
                        }
                    }
                    
                }
                else {
                    if (isPaper) {
                        // The tapped position is passed on so the pager can open at this photo.
                        mPaperHomeworkPhotoFragment.openViewPager(position);
                    }
                    else {
                        mMessageHomeworkFragment.openViewPager(position);
                    }
                }
            }
        });
        
        // Deletion is handed to the fragment by position; the adapter does not touch the list
        // here.
        viewholder.mDeleteImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (isPaper) {
                    mPaperHomeworkPhotoFragment.deletePhoto(position);
                }
                else {
                    mMessageHomeworkFragment.deletePhoto(position);
                }
            }
        });
        return convertView;
    }
    
    /**
     * Holds a cell's image and delete badge views, reused when the cell is recycled.
     */
    private class ViewHolder {
        
        SelectableRoundedImageView mSelectableRoundedImageView;
        
        ImageView mDeleteImageView;
    }
}
