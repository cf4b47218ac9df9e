/*
 * Shows a list of image documents as rows of two thumbnails each, so row p holds documents 2p and
 * 2p+1. getView decodes each thumbnail from the thumbnail folder under the storage data path every
 * time a row is bound. It stores the document id in each image view's tag. One shared debouncing
 * click listener reads that tag back and opens the document in the main activity. The context must
 * be a DMPMainActivity and every list element a DMPImageDocument, or the casts throw
 * ClassCastException.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.io.File;
import java.util.ArrayList;

public class ResultsImageAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<DMPDocument> mDataList;
    private Context mContext;

    /**
     * Shared by every image view; it depends on getView having put a DMPDocumentId in the clicked
     * view's tag.
     */
    FMSDebouncingOnClickListener onClickListener = new FMSDebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
            FMSLog.v("ResultsImageAdapter getView(): onClickListener");

            DMPDocumentId documentId = (DMPDocumentId) v.getTag();
            ((DMPMainActivity)mContext).openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, null, false, null);
        }
    };

    /**
     * Holds both image views of a row and is kept as the row view's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {

        ImageView imgView1;
        ImageView imgView2;

        ViewHolder(View view) {
            imgView1 = view.findViewById(R.id.list_item_result_img1);
            imgView2 = view.findViewById(R.id.list_item_result_img2);
        }
    }

    @Override
    public int getCount() {
        // two images per row
        int count = (int) Math.round(mDataList.size() / 2.0f);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ResultsImageAdapter(Context context, ArrayList<DMPDocument> data){
        mContext = context;
        mDataList = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){

            convertView = mLayoutInflater.inflate(
                            R.layout.list_item_results_images,
                            parent,
                            false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        String dir = DMPStorageHelper.getvReaderDataPath();
        // Row 2 maps to documents 4 and 5. The first slot always exists because getCount never
        // counts a row past the last document.
        int index = position * 2;
        String imgPath = dir + "/thumbnail/"+  ((DMPImageDocument) mDataList.get(index)).getThumbnailFilename();
        DMPDocumentId documentId = mDataList.get(index).getDocumentId();

        holder.imgView1.setTag(documentId);
        holder.imgView1.setOnClickListener(onClickListener);

        File imgFile = new  File(imgPath);
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            holder.imgView1.setImageBitmap(myBitmap);
        } else {
            // Clearing the bitmap keeps a recycled row from still showing the previous row's
            // thumbnail when this file is absent.
            holder.imgView1.setImageBitmap(null);
        }

        int index2 = index + 1;
        if (index2 < mDataList.size() ){
            // Needed because a recycled row may have had this view hidden for a trailing odd
            // document.
            holder.imgView2.setVisibility(View.VISIBLE);

            String imgPath2 =
                    DMPStorageHelper.getvReaderDataPath() + "/thumbnail/"+
                    ((DMPImageDocument) mDataList.get(index2)).getThumbnailFilename();
            DMPDocumentId documentId2 = mDataList.get(index2).getDocumentId();

            File imgFile2 = new  File(imgPath2);
            if(imgFile2.exists()){

                Bitmap myBitmap2 = BitmapFactory.decodeFile(imgFile2.getAbsolutePath());

                holder.imgView2.setImageBitmap(myBitmap2);
            } else {
                holder.imgView2.setImageBitmap(null);
            }
            holder.imgView2.setTag(documentId2);
            holder.imgView2.setOnClickListener(onClickListener);
        }
        else {

            // With exactly one document the whole container of the second image is collapsed.
            // Otherwise only the second image view in the last odd row is hidden.
            if (mDataList.size() == 1) {
                ((LinearLayout) holder.imgView2.getParent()).setVisibility(View.GONE);
            } else {
                holder.imgView2.setVisibility(View.GONE);
            }
        }

       return convertView;
    }

}
