/*
 * Lets the user pick or shoot a profile photo, crops it, then uploads it to a server that returns
 * the resized image, which is stored as the user's photo. The steps run in a fixed order:
 * openImageIntent starts the chooser, onImagePicked gets its result and starts the crop, and
 * onImageCropped gets the crop result and starts the rotation and upload. Two static fields carry
 * paths between these calls, so the steps must run in that order and one pick at a time. A
 * background task does the decode and the upload, and its callback then updates the ImageView on
 * the UI thread.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Utils;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ImagePicker {

	/**
	 * Request codes that come back with the chooser result and the crop result. They must differ
	 * so the two results can be told apart.
	 */
	public static int IMAGE_PICKER_RESULT = 18;
	public static int IMAGE_CROP_RESULT = 19;

	/**
	 * Where the crop writes its output. openImageIntent sets it and onImageCropped clears it, so
	 * each crop result needs a fresh openImageIntent call first.
	 */
	static Uri CropOutputUri;
	/**
	 * Working file shared by every step: the camera writes here, gallery picks are copied here,
	 * the crop result is copied back here, and the upload callback deletes it.
	 */
	private static String selectedFilePath = null;

	public static void openImageIntent(final CostaActivity context, String destinationFilePath) {

		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// mkdirs makes sure the folder exists before the camera is told to write into it. Because
		// the file name is fixed, each pick overwrites the last one.
		File file = new File(Environment.getExternalStorageDirectory(), "costa_temp");
		file.mkdirs();
		File imageFile = new File(Environment.getExternalStorageDirectory(), "costa_temp/temp.jpg");
		selectedFilePath = imageFile.getAbsolutePath();

		CropOutputUri = Uri.fromFile(new File(destinationFilePath));

		Uri capturedImageUri = Uri.fromFile(imageFile);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

		final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

		// Offer the gallery next to the camera.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent });

		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select image picker");

		// The camera intent is the chooser's main entry, and the gallery is added next to it
		// through EXTRA_INITIAL_INTENTS.
		chooserIntent.putExtra(Intent.EXTRA_INTENT, captureIntent);

		context.startActivityForResult(chooserIntent, IMAGE_PICKER_RESULT);
	}

	/**
	 * Decodes the file, rotates it by rotation degrees, sends it as a JPEG to the resizer endpoint
	 * and saves the response text as the user's photo, then calls onSuccess on the UI thread.
	 */
	public static void cropImageOnServer(final CostaActivity context, final CallBack onSuccess, final String filePath, final float rotation) {

		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPostExecute(Object result) {
				// doInBackground catches every exception, so this callback runs even when the
				// decode or the upload failed.
				onSuccess.execute(0);
			}

			@Override
			protected Object doInBackground(Object... params) {
				try {

					BitmapFactory.Options options = new BitmapFactory.Options();

					InputStream is = new FileInputStream(filePath);
					// Decodes at half width and height: a 4000x3000 image becomes 2000x1500, a
					// quarter of the pixels.
					options.inSampleSize = 2;
					Bitmap bm = BitmapFactory.decodeStream(is, null, options);
					is.close();

					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);

					// Rotating by 90 or 270 swaps the sides, so 2000x1500 becomes 1500x2000. With
					// rotation 0 the image keeps its size.
					Bitmap bmr = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The JPEG is built in memory at quality 80 and is never written to disk.
					bmr.compress(Bitmap.CompressFormat.JPEG, 80, bos);

					HttpClient httpClient = Utils.getNewHttpClient();
					HttpPost postRequest = new HttpPost(context.getApp().devUrl(context.getApp().getUrl("vCardImageResizer")));

					ByteArrayBody bab = new ByteArrayBody(bos.toByteArray(), "me.jpg");

					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					// The image goes in the part "uploaded" with the file name me.jpg, and a fixed
					// caption goes in a second part.
					reqEntity.addPart("uploaded", bab);
					reqEntity.addPart("photoCaption", new StringBody("nocaption"));
					postRequest.setEntity(reqEntity);

					HttpResponse response = null;

					response = httpClient.execute(postRequest);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

					String sResponse;
					StringBuilder s = new StringBuilder();

					// readLine drops line breaks, so a response on several lines is joined into
					// one string.
					while ((sResponse = reader.readLine()) != null) {
						s = s.append(sResponse);
					}

					// Cache the resized image and store it in the user data
					context.getApp().saveContactImage("me", s.toString());

					JSONObject userData = context.getApp().getUserData();
					userData.put("StringBinaryPhoto", s.toString());
					context.getApp().setUserData(userData);

				} catch (Exception e) {
					context.error(e);
				}
				return null;

			}

		}.execute(0);

	}

	/**
	 * Handles the chooser result. It brings the chosen image into selectedFilePath and then always
	 * starts the crop on that file.
	 */
	public static void onImagePicked(final CostaActivity context, Intent data, ImageView imageView) {
		Uri selectedImage = null;
		if (data != null) {
			Log.d("ImagePicker", "onImagePicked: data is not null");
			selectedImage = data.getData();
		}

		// A null URI is taken to mean the camera was used, because the capture already wrote to
		// selectedFilePath through EXTRA_OUTPUT. The crop then runs straight on that file.
		if (selectedImage == null) {
			Log.d("ImagePicker", "onImagePicked: selectedImage is null");
		} else {
			Log.d("ImagePicker", "onImagePicked: selectedImage is NOT null: " + selectedImage);

			// Asks the media provider for the image's file path through the DATA column, so a
			// gallery file can be copied directly.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Get the cursor
			Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String imgDecodableString = cursor.getString(columnIndex);
			cursor.close();

			context.findViewById(R.id.spinner).setVisibility(View.VISIBLE);

			// When the provider gives no path, the image is read through its content stream and
			// saved as a PNG. Android ignores the quality value 85 for PNG.
			if (imgDecodableString != null) {
				try {
					Utils.copy(new File(imgDecodableString), new File(selectedFilePath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					Log.d("ImagePicker", "Opening URI stream with openInputStream: " + selectedImage);
					InputStream stream = context.getContentResolver().openInputStream(selectedImage);
					Log.d("ImagePicker", "Retrieving image");
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					FileOutputStream fOut = new FileOutputStream(selectedFilePath);
					Log.d("ImagePicker", "Saving to file selectedFilePath: " + selectedFilePath);
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
					Log.d("ImagePicker", "Save completed");
					fOut.flush();
					fOut.close();
					stream.close();
					Log.d("ImagePicker", "Flush & close completed");
				} catch (Exception e) {
					context.error(e);
				}

			}
			context.findViewById(R.id.spinner).setVisibility(View.GONE);

		}

		// The crop starts even if the copy or the decode above failed. It then works on whatever
		// selectedFilePath holds.
		performCrop(context, null, selectedFilePath, imageView);

	}

	private static String createFileFromBitmap(CostaActivity context, Bitmap bm, String tempFile) {

		File sdImageMainDirectory = Utils.getDownloadFile(context, tempFile);

		if (sdImageMainDirectory.exists())
			sdImageMainDirectory.delete();

		if (bm != null) {
			if (sdImageMainDirectory.exists())
				sdImageMainDirectory.delete();
			else
				try {
					sdImageMainDirectory.createNewFile();
				} catch (IOException e1) {
					context.error(e1);
				}

			FileOutputStream out;
			try {
				out = new FileOutputStream(sdImageMainDirectory);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);

				out.flush();
				out.close();
			} catch (Exception e) {
				context.error(e);
			}
		} else {
			context.log("bitmap null on image picker");

		}

		return sdImageMainDirectory.getAbsolutePath();

	}

	/**
	 * Handles the crop result. It replaces the working file with the cropped image and starts the
	 * rotation and upload.
	 */
	public static void onImageCropped(final CostaActivity context, Intent data, final ImageView imageView) {

		Log.d("ImagePicker", "CroppedPath: " + CropOutputUri);
		try {
			// Copying the crop output over the working file means the EXIF read and the upload
			// both use the cropped image.
			Utils.copy(new File(CropOutputUri.getPath()), new File(selectedFilePath));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		manageImageResult(context, imageView, selectedFilePath, CropOutputUri.getPath());

		CropOutputUri = null;

	}

	/**
	 * Works out the rotation from the file's EXIF orientation and starts the upload. The callback
	 * then shows the new photo, deletes the working file and hides the spinner.
	 */
	private static void manageImageResult(final CostaActivity context, final ImageView imageView, final String imagePath, final String tempFile) {

		Log.d("ImagePicker", "manageImageResult: " + imagePath);

		ExifInterface exif;
		float degreeRotation = 0;
		try {
			exif = new ExifInterface(imagePath);
			// getAttributeInt returns -1 when the tag is missing, which leaves the rotation at 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			// Only the 90, 180 and 270 tags change the rotation. Flipped or transposed values also
			// leave it at 0.
			if (orientation != ExifInterface.ORIENTATION_NORMAL) {

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					degreeRotation = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					degreeRotation = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					degreeRotation = 270;

				}
			}
		}

		catch (IOException e) {
			context.error(e);
		}
		context.findViewById(R.id.spinner).setVisibility(View.VISIBLE);

		cropImageOnServer(context, new CallBack() {

			@Override
			public boolean execute(Object... objects) throws RuntimeException {
				try {
					context.setPadding(imageView, 10, 10, 10, 10);
					Bitmap b = context.getApp().getMyPhoto();

					imageView.setImageBitmap(b);
					// The working file is deleted here, after the upload task has finished with
					// it.
					File fileToDelete = new File(selectedFilePath);
					if (fileToDelete.exists())
						fileToDelete.delete();

					context.findViewById(R.id.spinner).setVisibility(View.GONE);
				} catch (Exception e) {
					context.error(e);

				}

				return false;
			}

		}, imagePath, degreeRotation);

	}

	/**
	 * Starts the crop activity with the output capped at 256x256 pixels. Its result comes back
	 * under IMAGE_CROP_RESULT.
	 */
	private static void performCrop(CostaActivity context, Uri picUri, String imagePath, ImageView imageView) {
		try {

			Log.d("ImagePicker", "PerformCrop: " + imagePath);
			// With a null picUri the crop reads from the local file at imagePath. Every call from
			// onImagePicked passes null.
			Crop.of((picUri == null) ? Uri.fromFile(new File(imagePath)) : picUri, CropOutputUri).withMaxSize(256, 256).start(context, IMAGE_CROP_RESULT);

		} catch (Exception anfe) {
			// display an error message
			context.error(anfe);
		}
	}

}
