package com.dalridex.doraemon.ringtones.offline;

/**
 * Told which photo of a gallery's grid was tapped.
 */
public interface OnPhotoClickListener {
    void onPhotoClick(int position);
}
