package de.velvitra.android.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.velvitra.android.R;
import de.velvitra.android.api.ApiError;
import de.velvitra.android.api.model.BaseObject;
import de.velvitra.android.api.model.Fax;
import de.velvitra.android.api.model.requests.ModifyFaxRequest;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;

import java.util.UUID;

import rx.functions.Action1;

/**
 * Allows the user to edit a fax description
 */
public class DescriptionChangeDialog implements DialogInterface.OnClickListener {
	
	private final Context context;
	private final AlertDialog.Builder builder;
	private final EditText input;
	
	private final UUID uuid;
	
	/**
	 * Create a new dialog that lets the user edit a fax description.
	 *
	 * @param context Context used to render the dialog and extract layout parameters
	 * @param uuid    UUID of the fax to modify
	 */
	public DescriptionChangeDialog(final Context context, final UUID uuid) {
		//basic settings
		this.context = context;
		//dependencies
		this.uuid = uuid;
		//build dialog
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_view_simple_edittext, null);
		// The inflated layout must contain an EditText with id android.R.id.edit. Both setText and
		// onClick read from it.
		this.input = view.findViewById(android.R.id.edit);
		
		this.builder = new AlertDialog.Builder(context)
			.setTitle(R.string.description)
			.setView(view)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, null);
	}
	
	/**
	 * The object must be a Fax, because the cast throws for any other BaseObject.
	 */
	public DescriptionChangeDialog setObject(final BaseObject object) {
		setText(((Fax)object).description);
		return this;
	}
	
	/**
	 * This can be called before show() to prefill the field. It replaces whatever the input holds.
	 */
	public DescriptionChangeDialog setText(final CharSequence text) {
		this.input.setText(text);
		return this;
	}
	
	/**
	 * Show the dialog.
	 */
	public void show() {
		builder.show();
	}
	
	/**
	 * Called when the user confirms the new description.
	 */
	@Override
	@SuppressLint("CheckResult")
	public void onClick(final DialogInterface dialog, final int which) {
		// Without an authenticated session, the edited text is discarded with no message.
		if(!SessionManager.hasAuthenticatedSession())
			return;
		
		final Editable text = this.input.getText();
		// An "access-denied" ApiError gets its own message. All other failures show the generic
		// description error.
		Action1<Throwable> onError = error -> {
			final int errorMessageId;
			if(error instanceof ApiError && ((ApiError)error).getStatus().equals("access-denied"))
				errorMessageId = R.string.error_message_access_denied;
			else
				errorMessageId = R.string.error_message_setting_description_failed;
			Toast.makeText(this.context, errorMessageId, Toast.LENGTH_LONG).show();
		};
		
		Session session = SessionManager.getAuthenticatedSession();
		ModifyFaxRequest request = new ModifyFaxRequest();
		// Only the description is set on the request. An empty input sends an empty string.
		request.description = text.toString();
		// The response is ignored, so the only feedback is the toast on failure.
		session.getService().modifyFax(uuid, request)
			.subscribe(response -> {}, onError);
	}
}
