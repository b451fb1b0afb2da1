/*
 * Shows a confirmation dialog whose OK button deletes one fax, identified by UUID, through the
 * authenticated session's service and then finishes the host activity. Callers build it with a
 * context and UUID, may attach the fax object and user through the chainable setters, then call
 * show(). The dialog itself is the OK listener. Failures appear as a long toast.
 */
package de.velvitra.android.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.velvitra.android.R;
import de.velvitra.android.api.ApiError;
import de.velvitra.android.api.model.BaseObject;
import de.velvitra.android.api.model.User;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;

import java.util.UUID;

import rx.functions.Action1;

/**
 * Dialog that asks the user to confirm deleting a fax.
 */
@SuppressWarnings("unused")
public class DeleteDialog implements DialogInterface.OnClickListener {
	
	private final Context context;
	private final AlertDialog.Builder builder;
	
	private final UUID uuid;
	/**
	 * Both optional; if either stays null, the delete is requested as not final.
	 */
	private BaseObject baseObject;
	private User user;
	
	public DeleteDialog(final Context context, final UUID uuid) {
		this.context = context;
		this.uuid = uuid;
		// Passing this routes OK to onClick, while cancel has no listener and only dismisses.
		this.builder = new AlertDialog.Builder(context)
			.setMessage(R.string.dialog_delete_fax)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, null);
	}
	
	public DeleteDialog setObject(final BaseObject baseObject) {
		this.baseObject = baseObject;
		return this;
	}
	
	public DeleteDialog setUser(final User user) {
		this.user = user;
		return this;
	}
	
	/**
	 * Show the dialog.
	 */
	public void show() {
		builder.show();
	}
	
	/**
	 * Called when the user confirms the deletion. Faxes already in the trash are deleted finally.
	 */
	@Override
	@SuppressLint("CheckResult")
	public void onClick(final DialogInterface dialog, final int which) {
		// Without an authenticated session a click does nothing and the activity stays open.
		if(!SessionManager.hasAuthenticatedSession())
			return;
		
		Action1<Throwable> onError = error -> {
			final int text;
			// The instanceof test runs first so the cast only happens on an ApiError; any other
			// failure gets the generic delete message.
			if(error instanceof ApiError && ((ApiError)error).getStatus().equals("access-denied"))
				text = R.string.error_message_access_denied;
			else
				text = R.string.error_message_delete_failed;
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		};
		
		Session session = SessionManager.getAuthenticatedSession();
		// For example, a fax whose tags include user.tagTrash gives true, so the delete is final.
		boolean finallyDelete = (baseObject != null && user != null) && baseObject.tags.contains(user.tagTrash);
		// Success is ignored, and the activity is finished right after subscribing without waiting
		// for the response, so the context must be an Activity.
		session.getService().deleteFax(uuid, finallyDelete)
			.subscribe(response -> {}, onError);
		
		((Activity)context).finish();
	}
}
