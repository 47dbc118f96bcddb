/*
 * Shows a dialog where the user walks through directories, starting at external storage or at a
 * path given to setDirectory, and types a file name, then passes the chosen directory and name to
 * a Callbacks object. newInstance stores the extension text and resource ids as arguments, which
 * onAttach reads back along with the callbacks, and onCreateDialog builds the list, path label,
 * name field and buttons. Tapping a list row in onItemClick replaces directoryList and the
 * adapter. onStart replaces the positive button's handler so the dialog stays open until onCanSave
 * agrees.
 */
package com.pelvelia.ninepatch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(11)
public class FileSaveFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * onCanSave decides whether the dialog closes; onConfirmSave runs after the dismiss, and only
	 * when onCanSave returned true.
	 */
	public interface Callbacks {
		boolean onCanSave(String directory, String fileName);

		public void onConfirmSave(String directory, String fileName);
	}

	/**
	 * Shows each directory by its bare name instead of its full path, reading from the fragment's
	 * current directoryList rather than the list given to the constructor.
	 */
	private class DirectoryDisplay extends ArrayAdapter<File> {
		public DirectoryDisplay(Context context, List<File> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView dirView = (TextView) super.getView(position, convertView,
					parent);

			if (directoryList.get(position) != null)
				dirView.setText(directoryList.get(position).getName());

			return dirView;
		}
	}

	/**
	 * Name of the placeholder File put at index 0 for going up a level; onItemClick recognises it
	 * by comparing names with this string.
	 */
	final String PARENT = "\u25c0";

	public static boolean FileExists(String directory, String fileName) {
		return new File(directory, fileName).exists();
	}

	/**
	 * Drops the last extension, then reports false if any non-word character remains, so
	 * "my-file.png" gives "my-file" and false, and "a.b.png" gives "a.b" and false.
	 */
	public static boolean IsAlphaNumeric(String s) {
		return !(NameNoExtension(s).matches(".*\\W{1,}.*"));
	}

	/**
	 * The lookahead splits only at a dot followed by dot-free text to the end, so "a.b.png" gives
	 * "a.b".
	 */
	public static String NameNoExtension(String FileSpec) {
		if (FileSpec.contains(".")) {
			String[] fn = FileSpec.split("\\.(?=[^\\.]+$)");
			return fn[0];
		} else
			return FileSpec;
	}

	/**
	 * The keys written here must match the ones onAttach reads back.
	 */
	public static FileSaveFragment newInstance(String defaultExtension,
			int captionOK, int captionCancel, int popupTitle, int editHint,
			int popupIcon) {
		FileSaveFragment fragment = new FileSaveFragment();

		Bundle arguments = new Bundle();
		arguments.putString("extensionList", defaultExtension);
		arguments.putInt("captionOK", captionOK);
		arguments.putInt("captionCancel", captionCancel);
		arguments.putInt("popupTitle", popupTitle);
		arguments.putInt("editHint", editHint);
		arguments.putInt("popupIcon", popupIcon);
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Splits at the last dot in the same way as NameNoExtension, so "a.b.png" gives "png"; a name
	 * with no dot gives an empty string.
	 */
	public static String Extension(String FileSpec) {
		if (FileSpec.contains(".")) {
			String[] fn = FileSpec.split("\\.(?=[^\\.]+$)");
			return fn[1];
		} else
			return "";
	}

	/**
	 * Stays null until setDirectory or onCreateDialog sets it.
	 */
	private File currentDirectory;
	private TextView currentPath;
	private ArrayList<File> directoryList;

	private ListView directoryView;

	private EditText fileName;
	private String defaultExtension;

	private Callbacks mCallbacks;

	private int resourceID_OK;
	private int resourceID_Cancel;
	private int resourceID_Title;
	private int resourceID_Icon;
	private int resourceID_EditHint;

	private LinearLayout root;
	/**
	 * Set only by setDirectory when it is given a path that is not a directory.
	 */
	private String initialFileName = null;

	/**
	 * Collects the visible subdirectories and sorts them by name, ignoring case; if listFiles
	 * returns null the list is empty. The parent placeholder goes first unless the directory has
	 * no parent, so a folder holding Music and alarms gives [PARENT, alarms, Music].
	 */
	private ArrayList<File> getSubDirectories(File file) {
		ArrayList<File> directories = new ArrayList<File>();

		File[] dirs = file.listFiles();
		if (dirs != null)
			for (File dir : dirs) {
				if (dir.isDirectory() && !dir.isHidden()) {
					directories.add(dir);
				}
			}

		Collections.sort(directories, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		if (file.getParent() != null)
			directories.add(0, new File(PARENT));

		return directories;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Callbacks given through setCallbacks before attach take precedence; otherwise the
		// activity must implement Callbacks.
		if (mCallbacks == null) {
			if (!(activity instanceof Callbacks)) {
				throw new IllegalStateException(
						"Activity must implement fragment's callbacks.");
			}

			mCallbacks = (Callbacks) activity;
		}

		directoryList = new ArrayList<File>();

		defaultExtension = getArguments().getString("extensionList");
		resourceID_OK = getArguments().getInt("captionOK");
		resourceID_Cancel = getArguments().getInt("captionCancel");
		resourceID_Title = getArguments().getInt("popupTitle");
		resourceID_EditHint = getArguments().getInt("editHint");
		resourceID_Icon = getArguments().getInt("popupIcon");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutParams params;

		// The same params are reused for the location row below.
		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0);

		root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(params);

		if (currentDirectory == null)
			currentDirectory = Environment.getExternalStorageDirectory();

		directoryList = getSubDirectories(currentDirectory);

		ArrayAdapter<File> adapter = new DirectoryDisplay(getActivity(),
				directoryList);

		// Height 0 with weight 150 makes the list take the vertical space the other rows leave
		// over.
		LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 150);

		directoryView = new ListView(getActivity());
		directoryView.setLayoutParams(listParams);
		directoryView.setAdapter(adapter);
		directoryView.setOnItemClickListener(this);

		root.addView(directoryView);

		View separator = new View(getActivity());
		separator.setBackgroundColor(Color.CYAN);
		root.addView(separator, new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, 2));

		LinearLayout location = new LinearLayout(getActivity());
		location.setOrientation(LinearLayout.HORIZONTAL);
		location.setLayoutParams(params);
		root.addView(location);

		currentPath = new TextView(getActivity());
		currentPath.setText(currentDirectory.getAbsolutePath() + "/");
		location.addView(currentPath);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);

		fileName = new EditText(getActivity());
		fileName.setHint(resourceID_EditHint);
		fileName.setGravity(Gravity.LEFT);
		fileName.setLayoutParams(params);
		fileName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Prefills the name that setDirectory took from a file path; when that is null the field
		// starts empty.
		fileName.setText(initialFileName);

		location.addView(fileName);

		// The extension is only shown; the name handed to the callbacks is the typed text alone.
		if (defaultExtension != null) {
			TextView extension = new TextView(getActivity());
			extension.setText(defaultExtension);
			extension.setGravity(Gravity.LEFT);
			extension.setPadding(2, 0, 6, 0);
			location.addView(extension);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(root);
		builder.setIcon(resourceID_Icon);
		builder.setTitle(resourceID_Title);
		builder.setPositiveButton(resourceID_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing here because we override this button later
						// to change the close behavior.
					}
				});
		// With a null listener, Cancel only closes the dialog.
		builder.setNegativeButton(resourceID_Cancel, null);

		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The placeholder moves up one level and any other row goes into that directory, after
		// which the list and adapter are rebuilt. The slash is left off when there is no parent,
		// so the root shows as "/" and not "//".
		if (position >= 0 || position < directoryList.size()) {
			File clickedFile = directoryList.get(position);

			if (clickedFile.getName().equals(PARENT))
				currentDirectory = currentDirectory.getParentFile();
			else
				currentDirectory = clickedFile;

			directoryList = getSubDirectories(currentDirectory);

			ArrayAdapter<File> adapter = new DirectoryDisplay(getActivity(),
					directoryList);

			directoryView.setAdapter(adapter);
			String path = currentDirectory.getAbsolutePath();
			if (currentDirectory.getParent() != null)
				path += "/";
			currentPath.setText(path);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The button handler is swapped here because getButton only returns the button once the
		// dialog is shown, which super.onStart has done.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button positiveButton = dialog
					.getButton(Dialog.BUTTON_POSITIVE);
			// This handler closes the dialog itself, and only when onCanSave returns true.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strLocation = currentDirectory.getAbsolutePath();
					String strFileName = fileName.getText().toString();

					if (mCallbacks.onCanSave(strLocation, strFileName)) {
						dismiss();

						mCallbacks.onConfirmSave(strLocation, strFileName);
					}
				}
			});
		}
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * A directory is used as it is; for any other path its parent becomes the start directory and
	 * its name fills the edit field. This must be called before the dialog is created to have an
	 * effect.
	 */
	public void setDirectory(File initialPath) {
		if (initialPath.isDirectory())
			currentDirectory = initialPath;
		else {
			currentDirectory = initialPath.getParentFile();
			initialFileName = initialPath.getName();
		}
	}
}
