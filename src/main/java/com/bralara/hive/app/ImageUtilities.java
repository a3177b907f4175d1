package com.bralara.hive.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.bralara.common.app.PbPermiso;
import com.bralara.common.util.PbUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Utility methods for working with images.
 */
public class ImageUtilities {
  private ImageUtilities() {
  }

  /**
   * Sets an {@link ImageView} with a circular clipped {@link Bitmap}, or sets the image resource to a given imageResourceId,
   * if the input {@code bitmap} is {@code null}.
   *
   * @param imageView The {@link ImageView} that will be used to set the bitmap or the placeholder image resource.
   * @param bitmap The {@link Bitmap} that will be set and clipped to a circle (if it is set).
   * @param imageResourceId The resourceId that of the image resource to be used for the placeholder.
   */
  public static void setImageClippedBitmap(@NonNull ImageView imageView, Bitmap bitmap, ImageView backgroundImageView, int imageResourceId) {
    // INVISIBLE rather than GONE keeps the background's layout space, so the placeholder sits
    // where the photo would.
    if (bitmap == null) {
      backgroundImageView.setVisibility(View.INVISIBLE);
      imageView.setImageResource(imageResourceId);
    } else {
      backgroundImageView.setVisibility(View.VISIBLE);
      Bitmap clippedBitmap = PbUtils.getclip(bitmap, PbUtils.ClipType.Circle);
      imageView.setImageBitmap(clippedBitmap);
    }
  }

  /**
   * Get a user's selected photo from a {@link Uri} passed back through the onActivityResult callback.
   * This samples the bitmap down to about the given size while loading it, so that a huge bitmap
   * does not run out of memory.
   *
   * @param context A valid {@link Context} object.
   * @param selectedImageUri The {@link Uri} returned back in the onActivityResult callback.
   * @return The {@link Bitmap} that represents the selected photo the user used in their photo gallery.
   */
  public static Bitmap getSelectedPhotoFromUri(@NonNull Context context, Uri selectedImageUri, float selectedImageSize) {
    if (selectedImageUri == null) {
      return null;
    }

    Bitmap selectedImageBitmap;
    String filePath = null;
    String[] filePathColumn = {MediaStore.Images.Media.DATA};

    Cursor cursor = context.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
    if (cursor != null) {
      try {
        // Only the first row is read. The bitmap is decoded from the file path in the DATA column,
        // and a null path yields a null bitmap.
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        if (cursor.moveToFirst() && columnIndex >= 0) {
          filePath = cursor.getString(columnIndex);
        }
      } finally {
        cursor.close();
      }
    }
    if (filePath != null) {
      // Get the dimensions of the Bitmap
      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
      bmOptions.inJustDecodeBounds = true; // Don't load in to memory yet, just return file details

      BitmapFactory.decodeFile(filePath, bmOptions);
      int originalBitmapHeight = bmOptions.outHeight;
      int originalBitmapWidth = bmOptions.outWidth;
      // Float division, then round up. For a 4000x3000 image and a size of 500, this gives 8 and
      // 6, and inSampleSize becomes the larger value, 8. The decoder may round the sample size
      // down to a power of two, so the result can exceed the target.
      int heightDifference = (int) Math.ceil(originalBitmapHeight / selectedImageSize);
      int widthDifference = (int) Math.ceil(originalBitmapWidth / selectedImageSize);
      // When both ratios are 1 or less, no sampling is set and the image decodes at full size.
      if (heightDifference > 1 || widthDifference > 1) {
        if (heightDifference > widthDifference) {
          bmOptions.inSampleSize = heightDifference;
        } else {
          bmOptions.inSampleSize = widthDifference;
        }
      }
      // This must be reset, or the second decode would again return only the bounds and no bitmap.
      bmOptions.inJustDecodeBounds = false;

      selectedImageBitmap = BitmapFactory.decodeFile(filePath, bmOptions); // Decoding takes the heaviest load
    } else {
      selectedImageBitmap = null;
    }
    return selectedImageBitmap;
  }

  /**
   * Scales a {@link Bitmap} down so that neither edge is larger than the given size, keeping its aspect ratio.
   *
   * @param selectedImageBitmap The {@link Bitmap} you want to scale down.
   * @return The {@link Bitmap} that has been "sized down" so that it doesn't run out of memory.
   */
  public static Bitmap getSelectedPhotoFromData(Bitmap selectedImageBitmap, float selectedImageSize) {
    if (selectedImageBitmap == null) {
      return null;
    }

    Bitmap resizedBitmap;
    int width = selectedImageBitmap.getWidth();
    int height = selectedImageBitmap.getHeight();

    // Only the longer edge is set to the target size. For example, 2000x1000 with a size of 500
    // becomes 500x250. A square image takes the else branch, and an image already within the size
    // is returned as the same object.
    if (width > selectedImageSize || height > selectedImageSize) {
      int newHeight, newWidth;
      if (width > height) {
        newHeight = (int) (height * (selectedImageSize / width));
        newWidth = (int) selectedImageSize;
      } else {
        newHeight = (int) selectedImageSize;
        newWidth = (int) (width * (selectedImageSize / height));
      }
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(selectedImageBitmap, newWidth, newHeight, false);
      resizedBitmap = scaledBitmap;
    } else {
      resizedBitmap = selectedImageBitmap;
    }
    return resizedBitmap;
  }

  /**
   * The request code is passed to startActivityForResult, and the result is matched in
   * onActivityResult. The chooser is only shown after CAMERA permission is granted, and false is
   * returned from the callback otherwise.
   */
  public static boolean startPhotoSelectionActivityForResult(final Activity fromActivity, final int requestCode) {
    // Build intent for pick/capture chooser
    boolean activityChooserFollowed = PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<Boolean>() {
      @Override
      public Boolean onPermissionResult(PbPermiso.ResultSet resultSet) {
        if (!resultSet.areAllPermissionsGranted()) {
          return false;
        }

        Intent srcIntent = new Intent().setType("image/*").setAction(Intent.ACTION_PICK);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooserIntent = Intent.createChooser(srcIntent, fromActivity.getString(R.string.select_or_take_a_new_photo));
        // Camera capture is offered as an extra entry next to the gallery pick in the same
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
        fromActivity.startActivityForResult(chooserIntent, requestCode);
        return true;
      }

      @Override
      public String getPermissionRequiredToText(String permission) {
        return fromActivity.getString(R.string.select_or_take_a_new_photo_camera_permission_rationale);
      }
    }, Manifest.permission.CAMERA);
    return activityChooserFollowed;
  }

  public static ByteBuffer toSquareCompressedByteBuffer(Bitmap bitmap) {
    byte[] byteArray = toSquareCompressedByteArray(bitmap);
    ByteBuffer byteBuffer = byteArray == null ? null : ByteBuffer.wrap(byteArray);
    return byteBuffer;
  }

  /**
   * Center-crops to a square, then encodes as PNG. Returns null for a null bitmap.
   */
  public static byte[] toSquareCompressedByteArray(Bitmap bitmap) {
    // Make square.
    bitmap = createSquareBitmap(bitmap);
    // Compress.
    return toCompressedByteArray(bitmap);
  }

  private static ByteBuffer toCompressedByteBuffer(Bitmap bitmap) {
    byte[] byteArray = toCompressedByteArray(bitmap);
    return byteArray == null ? null : ByteBuffer.wrap(byteArray);
  }

  private static byte[] toCompressedByteArray(Bitmap bitmap) {
    byte[] buffer;
    if (bitmap == null) {
      buffer = null;
    } else {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 73, stream);
      buffer = stream.toByteArray();
    }

    return buffer;
  }

  private static Bitmap createSquareBitmap(Bitmap srcBmp) {
    if (srcBmp == null) {
      return null;
    }

    int w = srcBmp.getWidth();
    int h = srcBmp.getHeight();
    int deltaX, deltaY;
    int newEdgeSize;
    if (w > h) {
      // Crops the longer axis evenly on both sides. For 400x300, deltaX is 50 and the edge is 300.
      // For 401x300, the odd extra column is dropped on the right.
      deltaX = (w - h) / 2;
      deltaY = 0;
      newEdgeSize = h;
    } else {
      deltaX = 0;
      deltaY = (h - w) / 2;
      newEdgeSize = w;
    }

    return Bitmap.createBitmap(srcBmp, deltaX, deltaY, newEdgeSize, newEdgeSize); // Center crop to a square
  }
}
