/*
 * Feeds a fixed set of 12 sticker drawables to a RecyclerView, marks at most one of them as
 * selected, and reports each tap to a listener with the position and the drawable resource id.
 */
package com.example.phonecase.phonecase.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.R;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
    private int[] mStickers = {R.mipmap.ic_sticker_1, R.mipmap.ic_sticker_2, R.mipmap.ic_sticker_3, R.mipmap.ic_sticker_4, R.mipmap.ic_sticker_5, R.mipmap.ic_sticker_6, R.mipmap.ic_sticker_7, R.mipmap.ic_sticker_8, R.mipmap.ic_sticker_9, R.mipmap.ic_sticker_10, R.mipmap.ic_sticker_11, R.mipmap.ic_sticker_12};
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Position of the marked sticker; -1 means none, so a new adapter starts with nothing marked.
     */
    private int selectIndex = -1;
    private OnItemClickListener mOnItemClickListener;

    public StickerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StickerViewHolder(mLayoutInflater.inflate(R.layout.item_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        holder.mImageView.setImageResource(mStickers[position]);
        // Every bind sets the marker's visibility explicitly, because a recycled holder may still
        // carry the previous state.
        if (selectIndex == position) {
            holder.ivSelect.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelect.setVisibility(View.GONE);
        }

        // The captured position stays current because each tap rebinds all items, which replaces
        // these listeners.
        holder.itemView.setOnClickListener(v -> {
            selectIndex = position;
            notifyDataSetChanged();
            if (mOnItemClickListener != null) {
                // The third argument is the drawable resource id; for example, tapping position 0
                // passes R.mipmap.ic_sticker_1.
                mOnItemClickListener.onItemClick(v, position, mStickers[position]);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Must equal mStickers.length; a larger count indexes past the array in onBindViewHolder.
        return 12;
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        ImageView ivSelect;

        public StickerViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_img);
            ivSelect = itemView.findViewById(R.id.iv_select);
        }
    }

    public interface OnItemClickListener {
        /**
         * img is a drawable resource id from the sticker list, not an index.
         */
        void onItemClick(View view, int position, int img);
    }
}
