/*
 * Shows one photo page. The image path, title, caption and caption visibility travel in the
 * fragment's arguments, while the loader is passed in directly and falls back to the shared
 * ImageLoader when it is absent. onCreateView tags the photo with its path before requesting it,
 * so a late decode reaches the view only while the view still waits for that path.
 * setCaptionsVisible records the choice in the arguments first, which lets a rebuilt view pick it
 * up in onCreateView.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo screen: the photo, with its title and caption over it.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String PATH = "path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captionsVisible";

    private ImageLoader imageLoader;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ImageLoader imageLoader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View page = inflater.inflate(R.layout.photo_page, container, false);
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        ((TextView) page.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        ((TextView) page.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));
        captionPanel = page.findViewById(R.id.caption_panel);
        setCaptionsVisible(args.getBoolean(CAPTIONS_VISIBLE), false);

        // The photo's long press opens the screen's context menu.
        getActivity().registerForContextMenu(photo);

        // A page restored by the pager has no loader handed to it.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }
        String path = args.getString(PATH);
        // Set before loading so that the ImageLoadTask's check can match; on a cache hit it is
        // cleared below, so no pending decode for this path replaces the image afterwards.
        photo.setTag(path);
        BitmapDrawable image = imageLoader.loadDrawable(path, new ImageLoadTask(photo, path));
        if (image != null) {
            photo.setImageDrawable(image);
            photo.setTag(null);
        }
        return page;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the panel gone, setCaptionsVisible only records the choice until the next view is
        // created.
        captionPanel = null;
    }

    /**
     * Shows or hides the title and caption, fading them when asked. Before the page has its view,
     * the choice is kept for when it has.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Needs arguments, which newInstance sets; the choice is stored before the early return so
        // it survives even when there is no view yet.
        getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
        // Nothing to do without a view, or when the panel already shows the asked state; this also
        // keeps a repeated call from replaying the fade.
        if (captionPanel == null || (captionPanel.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        if (animate) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            captionPanel.startAnimation(fade);
        }
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
