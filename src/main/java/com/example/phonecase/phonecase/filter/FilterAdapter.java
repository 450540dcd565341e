/*
 * Lists the original image followed by one preview per filter resource, each row showing the
 * source bitmap and a filtered version. Position 0 is the original, and position n uses
 * FILTER_ARR[n - 1] with its name at filter_name[n]. Tapping a row's image records its position as
 * selected and reports it to the click listener. The highlight is drawn from selectFilter when
 * rows are bound.
 */
package com.example.phonecase.phonecase.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    /**
     * Position of the highlighted row, where 0 means the original. Clicks and setSelectFilter
     * write it without rebinding any row.
     */
    private int selectFilter = 0;

    public int getSelectFilter() {
        return selectFilter;
    }

    public void setSelectFilter(int selectFilter) {
        this.selectFilter = selectFilter;
    }

    /**
     * Eight LUT drawables; the list has one more row than this array, for the original image.
     */
    static final int[] FILTER_ARR = {
            R.drawable.filter_langman, R.drawable.filter_qingxin, R.drawable.filter_weimei,
            R.drawable.filter_fennen, R.drawable.filter_huaijiu, R.drawable.filter_landiao,
            R.drawable.filter_qingliang, R.drawable.filter_rixi
    };

    private Context mContext;
    private Bitmap mBitmap;
    private LayoutInflater mLayoutInflater;

    public FilterAdapter(Context context, Bitmap bitmap) {
        mContext = context;
        mBitmap = bitmap;
        mLayoutInflater = LayoutInflater.from(context);
        // Nine names, one per row, with the original first. filter_name is static, so each new
        // adapter replaces the array shared by all instances.
        filter_name = new String[]{mContext.getResources().getString(R.string.filter_y),
                mContext.getResources().getString(R.string.filter_lm),
                mContext.getResources().getString(R.string.filter_qx),
                mContext.getResources().getString(R.string.filter_wm),
                mContext.getResources().getString(R.string.filter_fn),
                mContext.getResources().getString(R.string.filter_hj),
                mContext.getResources().getString(R.string.filter_ld),
                mContext.getResources().getString(R.string.filter_ql),
                mContext.getResources().getString(R.string.filter_rx)
        };
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FilterViewHolder holder = new FilterViewHolder(mLayoutInflater.inflate(R.layout.item_filter, parent, false));
        return holder;
    }

    private static String[] filter_name = new String[]{};

    @Override
    public void onBindViewHolder(FilterViewHolder holder, final int position) {
        if (selectFilter == position) {
            holder.back.setBackgroundResource(R.drawable.shape_filter_select_bg);
        } else {
            holder.back.setBackgroundColor(Color.parseColor("#00000000"));
        }
        holder.tvFilterName.setText(filter_name[position]);
        if (position == 0) {
            // Resource id 0 clears ivFilter, since the original row has no filtered preview.
            holder.ivFilter.setImageResource(0);
            holder.ivContentImg.setImageBitmap(mBitmap);
        } else {
            // The LUT is decoded and applied on every bind, so scrolling back to a row repeats the
            // work.
            Bitmap filter = BitmapFactory.decodeResource(mContext.getResources(), FILTER_ARR[position - 1]);
            holder.ivFilter.setImageBitmap(FilterUtils.applyLutToBitmap(mBitmap, filter));
            holder.ivContentImg.setImageBitmap(mBitmap);
        }

        // position is captured per bind, which holds because rows are never inserted or moved.
        holder.ivContentImg.setOnClickListener(view -> {
            selectFilter = position;
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, position);
            }
        });
    }

    private OnItemClickListener mOnItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // Eight filters plus the original gives 9, matching the length of filter_name.
        return FILTER_ARR.length + 1;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFilter, ivContentImg;
        TextView tvFilterName;
        RelativeLayout back;

        public FilterViewHolder(View itemView) {
            super(itemView);
            ivFilter = itemView.findViewById(R.id.iv_filter);
            ivContentImg = itemView.findViewById(R.id.iv_content_img);
            tvFilterName = itemView.findViewById(R.id.tv_filter_name);
            back = itemView.findViewById(R.id.back);
        }

    }
}
