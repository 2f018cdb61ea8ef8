/*
 * Pages through a list of images with ImagePagerAdapter and keeps a caption box under the pager
 * matched to the page shown. newInstance stores the title and the list. onCreateView titles the
 * dialog, binds the adapter and adds a page listener that refreshes the caption.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.adapter.ImagePagerAdapter;

import java.util.ArrayList;

/**
 * The tablet form of ImageViewerFragment: the same pager of images with a caption per image, in
 * a dialog titled with the list title.
 */
public class ImageViewerDialog extends DialogFragment {

    public static ImageViewerDialog newInstance(String title, ArrayList images) {
        ImageViewerDialog dialog = new ImageViewerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("imageList", images);
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists here, since DialogFragment builds it before creating the view.
        requireDialog().setTitle(requireArguments().getString("title"));
        View view = inflater.inflate(R.layout.imageviewer, container, false);
        final TextView captionBox = view.findViewById(R.id.caption_box);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        ArrayList images = (ArrayList) requireArguments().getSerializable("imageList");
        final ImagePagerAdapter adapter = new ImagePagerAdapter(requireActivity(), images);
        viewPager.setAdapter(adapter);
        // The listener only handles later page changes, so the first page's caption is set
        // explicitly below.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                captionBox.setText(adapter.getCaption(position));
            }
        });
        // With no images there is no page 0 to ask a caption for, and the box stays empty.
        if (!images.isEmpty()) {
            captionBox.setText(adapter.getCaption(0));
        }
        return view;
    }
}
