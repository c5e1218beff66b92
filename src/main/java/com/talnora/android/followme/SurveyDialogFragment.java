/*
 * Builds a survey dialog at runtime from the surveys and surveyQuestions tables of FMDatabase,
 * with one widget per question picked by its answerType, and fills in answers already stored in
 * UserDatabase. Every answer goes through saveResponseAnswer, which first calls setSurveyUnsynced
 * so that a survey_responses row exists and is marked unsynced, then updates or inserts that
 * question's survey_response_answers row. Spinner and multi-select answers are saved as soon as a
 * choice is made; rating and text answers are saved only by save(), from the Save button or the
 * action bar. onCreateDialog must run before save, onClick or the listeners, because it sets the
 * ids and alertview they read.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.Date;
import java.util.HashMap;

public class SurveyDialogFragment extends DialogFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener,
		ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Local rowid of the survey in FMDatabase, set in onCreateDialog and used by save and onClick
	 * to find the survey's questions.
	 */
	Long surveyId;
	/**
	 * Server id taken from the "surveyId" argument; it is the key that ties survey_responses rows
	 * to this survey.
	 */
	String surveyServerId;
	/**
	 * When null or empty, responses are matched by survey alone; otherwise the survey and this
	 * value together pick the response row.
	 */
	String otherId;
	/**
	 * Inflated survey layout; each question widget in it carries the question's questionIndex as
	 * its view id.
	 */
	View alertview;

	/**
	 * The context must be a FragmentActivity or the cast below throws; a dialog shown this way is
	 * never cancelable.
	 */
	public static void showDialog(Activity ctx,
			HashMap<String, String> parameters) {
		DialogFragment newFragment = SurveyDialogFragment.newInstance(
				parameters.get("survey"),
				parameters.containsKey("otherId") ? parameters.get("otherId")
						: null);

		newFragment.setCancelable(false);
		newFragment.show(((FragmentActivity) ctx).getSupportFragmentManager(),
				"dialog");

	}

	/**
	 * Returns null when FMDatabase has no surveys row with the given serverId, so callers can skip
	 * showing anything; the caller shows the returned dialog.
	 */
	public static SurveyDialogFragment handleSurveyFragmentAction(Context ctx,
			HashMap<String, String> parameters) {

		SurveyDialogFragment dialog = null;
		Cursor survey = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM surveys WHERE serverId = ?",
				new String[] { parameters.get("survey") });
		if (survey.moveToFirst()) {

			if (parameters.containsKey("otherId")) {
				dialog = SurveyDialogFragment.newInstance(
						parameters.get("survey"), parameters.get("otherId"));
			} else {
				dialog = SurveyDialogFragment.newInstance(
						parameters.get("survey"), null);
				// Only a dialog without otherId is made non-cancelable here; one with otherId
				// keeps the default.
				dialog.setCancelable(false);
			}
		}
		survey.close();
		return dialog;
	}

	public static SurveyDialogFragment newInstance(String surveyServerId,
			String otherId) {
		SurveyDialogFragment frag = new SurveyDialogFragment();
		Bundle args = new Bundle();
		// Null ids are left out of the bundle, so onCreateDialog can use containsKey to tell
		// whether an otherId was given.
		if (surveyServerId != null)
			args.putString("surveyId", surveyServerId);
		if (otherId != null)
			args.putString("otherId", otherId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		alertview = LayoutInflater.from(getActivity()).inflate(
				R.layout.survey_layout, null);
		Bundle extras = getArguments();
		SQLiteDatabase db = FMDatabase.getDatabase(getActivity());
		surveyServerId = extras.getString("surveyId");

		if (extras.containsKey("otherId")) {
			otherId = extras.getString("otherId");
		} else {
			otherId = null;
		}

		// A matching survey row is expected; the cursor is read right after moveToFirst without
		// checking its result.
		Cursor survey = db.query("surveys",
				new String[] { "name", "intro", "rowId" }, "serverId = ?",
				new String[] { surveyServerId }, null, null, null);
		survey.moveToFirst();
		String alertTitle = survey.getString(0);

		surveyId = survey.getLong(2);
		if (survey.getString(1) != null) {
			TextView tv = (TextView) alertview.findViewById(R.id.description);
			// Windows line endings in the intro are turned into plain newlines before display.
			tv.setText(survey.getString(1).replaceAll("\r\n", "\n"));
		}

		survey.close();

		// Ordered by questionIndex so the widgets appear in survey order; save runs the same query
		// to walk them again.
		Cursor questions = db.query("surveyQuestions", new String[] {
				"question", "answerType", "rowid", "questionIndex" },
				"surveyId = ?",
				new String[] { Long.toString(surveyId.longValue()) }, null,
				null, "questionIndex ASC");
		LinearLayout questionArea = (LinearLayout) alertview
				.findViewById(R.id.questions_list);
		while (questions.moveToNext()) {

			TextView newTitle = new TextView(getActivity());
			newTitle.setText(questions.getString(0));
			newTitle.setTextColor(Color.WHITE);
			newTitle.setTextSize(24);
			questionArea.addView(newTitle);

			if (questions.getString(1).equals("rating")) {

				RatingBar rate = new RatingBar(getActivity());
				rate.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				
				
				// The view id is the questionIndex, not the rowid, so questionIndex must be unique
				// within a survey for findViewById in save to return the right widget; the same
				// number is stored as questionId with each answer.
				rate.setId(questions.getInt(3));
				rate.setNumStars(5);
				rate.setStepSize(1.0f);
				Cursor prev;
				// With an otherId, only the response for this survey and that otherId is searched;
				// without one, any response for the survey matches, and only the first row found
				// is used.
				if (otherId != null && otherId.length() > 0) {

					prev = UserDatabase.getDatabase(getActivity())
							.rawQuery(
									"SELECT value FROM survey_response_answers "
											+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId "
											+ "WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
									new String[] {
											surveyServerId,
											otherId,
											Integer.toString(questions
													.getInt(3)) });
				} else {
					prev = UserDatabase
							.getDatabase(getActivity())
							.rawQuery(
									"SELECT value FROM survey_response_answers "
											+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId "
											+ "WHERE surveyServerId = ? AND questionId = ?",
									new String[] {
											surveyServerId,
											Integer.toString(questions
													.getInt(3)) });
				}
				if (prev.moveToNext()) {
					// The stored value is the text written by save, for example "4.0", which
					// SQLite converts back to a float.
					rate.setRating(prev.getFloat(0));
				}
				prev.close();
				questionArea.addView(rate);
			}

			else if (questions.getString(1).equals("singleselect")) {
				Spinner select = new Spinner(getActivity());
				// Aliasing choiceIndex as _id makes each spinner item id a choice index, so
				// onItemSelected stores the choiceIndex as the answer.
				select.setAdapter(new SimpleCursorAdapter(
						getActivity(),
						android.R.layout.simple_spinner_dropdown_item,
						db.query("surveyQuestionChoices", new String[] {
								"choiceIndex as _id", "choice" },
								"surveyQuestionId = ?", new String[] { Long
										.toString(questions.getLong(2)) },
								null, null, "choiceIndex ASC"), new String[] {
								"choice" },
						new int[] { android.R.id.text1 }));

				select.setId(questions.getInt(3));
				// An earlier answer is selected again, so the selection event of the first layout
				// saves the same choice.
				Cursor prev;
				if (otherId != null && otherId.length() > 0) {
					prev = UserDatabase.getDatabase(getActivity()).rawQuery(
							"SELECT value FROM survey_response_answers "
									+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId "
									+ "WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
							new String[] { surveyServerId, otherId, Integer.toString(questions.getInt(3)) });
				} else {
					prev = UserDatabase.getDatabase(getActivity()).rawQuery(
							"SELECT value FROM survey_response_answers "
									+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId "
									+ "WHERE surveyServerId = ? AND questionId = ?",
							new String[] { surveyServerId, Integer.toString(questions.getInt(3)) });
				}
				// The stored value is compared with each item id; a stored "2" selects the item
				// whose choiceIndex is 2.
				if (prev.moveToNext()) {
					for (int position = 0; position < select.getCount(); position++) {
						if (select.getItemIdAtPosition(position) == prev.getLong(0)) {
							select.setSelection(position);
						}
					}
				}
				prev.close();
				select.setOnItemSelectedListener(this);
				questionArea.addView(select);
			}

			else if (questions.getString(1).equals("multiselect")) {

				// A multi-select question shows only a button; onClick opens the choice dialog for
				// it, found again through this questionIndex id.
				Button selections = new Button(getActivity());
				selections.setId(questions.getInt(3));
				selections.setOnClickListener(this);
				selections.setText(SyncEngine.localizeString(getActivity(),
						"Tap here to make selections"));
				questionArea.addView(selections);
			}

			else if (questions.getString(1).equals("text")) {
				EditText entryField = new EditText(getActivity());
				entryField.setId(questions.getInt(3));
				questionArea.addView(entryField);
				// Focus is cleared and the keyboard hidden so the dialog does not open with the
				// keyboard up.
				entryField.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(entryField.getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				Cursor prev;
				if (otherId != null && otherId.length() > 0) {
					prev = UserDatabase.getDatabase(getActivity())
							.rawQuery(
									"SELECT value FROM survey_response_answers "
											+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId "
											+ "WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
									new String[] {
											surveyServerId,
											otherId,
											Integer.toString(questions
													.getInt(3)) });
				} else {
					prev = UserDatabase
							.getDatabase(getActivity())
							.rawQuery(
									"SELECT value FROM survey_response_answers "
											+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId "
											+ "WHERE surveyServerId = ? AND questionId = ?",
									new String[] {
											surveyServerId,
											Integer.toString(questions
													.getInt(3)) });
				}
				if (prev.moveToNext()) {
					entryField.setText(prev.getString(0));
				}
				prev.close();
			}

		}
		questions.close();
		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(alertTitle)
			.setView(alertview)
			.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// This listener is the one the builder would use, and that would close
							// the dialog after every tap; onShow replaces it.
							save();
						}
					}).setCancelable(false).create();
		// Save gets its own listener once the button exists, so that the dialog stays open while
		// a required answer is missing.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shown) {
				// getButton returns the button only once the dialog is showing, which is why the
				// replacement is installed here.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The dialog is dismissed only when every required answer was present and
						// saved.
						if (save()) {
							dismiss();
						}
					}
				});
			}
		});
		return dialog;
	}

	/**
	 * False when a required answer is missing; the user is told so.
	 */
	public boolean save() {
		// Reads each rating and text widget by its questionIndex id and writes its value;
		// questions are visited in questionIndex order.
		SQLiteDatabase db = FMDatabase.getDatabase(getActivity());
		Cursor questions = db.query("surveyQuestions",
				new String[] { "question", "answerType", "rowid",
						"questionIndex" }, "surveyId = ?",
				new String[] { Long.toString(surveyId.longValue()) }, null,
				null, "questionIndex ASC");
		while (questions.moveToNext()) {
			int id = questions.getInt(3);
			String value;
			if (questions.getString(1).equals("rating")) {
				RatingBar rating = (RatingBar) alertview.findViewById(id);
				value = Float.toString(rating.getRating());
			} else if (questions.getString(1).equals("text")) {
				EditText entryField = (EditText) alertview.findViewById(id);
				value = entryField.getText().toString();
			} else {
				// Single-select and multi-select questions are skipped: they are saved when chosen
				// and are never checked as required.
				continue;
			}
			// A rating always gives a non-empty value, since an unrated bar gives "0.0", so in
			// practice only an empty text answer stops the save.
			if (value == null || value.equals("")) {
				new AlertDialog.Builder(getActivity())
				.setTitle(SyncEngine.localizeString(getActivity(),"Error"))
				.setMessage(SyncEngine.localizeString(getActivity(), "You  have not filled out all of the required questions"))
				.setPositiveButton(SyncEngine.localizeString(getActivity(),"OK"), null)
				.create().show();
				// Answers for questions earlier in the order have already been written when this
				// returns false.
				return false;
			} else {
				// The questionIndex is passed as the question id, matching the ids the fill-in
				// queries look up.
				saveResponseAnswer(getActivity(), questions.getInt(3), value);
			}
		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// parent.getId() is the questionIndex and id is the choiceIndex from the aliased _id
		// column; this also fires for the selection made during the first layout.
		saveResponseAnswer(getActivity(), parent.getId(), Long.toString(id));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(final View v) {
		SQLiteDatabase db = FMDatabase.getDatabase(getActivity());
		// v.getId() is the questionIndex of the tapped button; together with surveyId it finds the
		// question's title and rowid.
		final Cursor title = db.query("surveyQuestions", new String[] {
				"question", "rowId" }, "questionIndex = ? AND surveyId = ?",
				new String[] { Integer.toString(v.getId()),
						Long.toString(surveyId.longValue()) }, null, null, null);
		title.moveToFirst();
		String alertTitle = title.getString(0);

		// Here _id is the rowid; only the choice text is kept for the list.
		Cursor c = db.query("surveyQuestionChoices", new String[] {
				"rowid as _id", "choice" }, "surveyQuestionId = ?",
				new String[] { Integer.toString(title.getInt(1)) }, null, null,
				"choiceIndex ASC");
		final String[] choices = new String[c.getCount()];
		int i = 0;
		// Every choice starts unchecked, so earlier selections are not shown again.
		final boolean[] selections = new boolean[c.getCount()];
		while (c.moveToNext()) {
			choices[i] = c.getString(1);
			selections[i] = false;
			i++;
		}

		c.close();

		new AlertDialog.Builder(getActivity())
				.setTitle(alertTitle)
				.setMultiChoiceItems(choices, selections,
						new DialogInterface.OnMultiChoiceClickListener() {
							// The dialog writes each check into the selections array itself, which
							// the OK handler then reads; nothing else is needed here.
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {

							}
						})
				// Set the action buttons
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						StringBuilder message = new StringBuilder();

						for (int j = 0; j < selections.length; j++) {
							if (selections[j]) {

								SQLiteDatabase db = FMDatabase
										.getDatabase(getActivity()
												.getApplicationContext());
								// Each checked choice's text is turned back into its choiceIndex;
								// if two choices of one question share a text, the first row found
								// is used.
								Cursor result = db
										.query("surveyQuestionChoices",
												new String[] { "choiceIndex" },
												"choice = ? AND surveyQuestionId = ?",
												new String[] { choices[j],
														Integer.toString(title
																.getInt(1)) },
												null, null, null);
								result.moveToFirst();
								// Checking the choices with indexes 0 and 2 builds "0,2," here.
								message.append(result.getLong(0) + ",");
								result.close();
							}
						}

						// The trailing comma is dropped, so "0,2," becomes "0,2"; with nothing
						// checked an empty string is still saved.
						if (message.toString().length() > 0)
							message.deleteCharAt(message.toString().length() - 1);
						saveResponseAnswer(getActivity()
								.getApplicationContext(), v.getId(),
								message.toString());
					}
				}).create().show();
	}

	/**
	 * Ensures one survey_responses row exists for this survey, and for otherId when set, and marks
	 * it synced = 0 with date as whole seconds, for example 12345 ms stored as 12.
	 */
	public void setSurveyUnsynced(Context ctx){
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);

		if (otherId != null && otherId.length() > 0) {

			Cursor prev = db.query("survey_responses", new String[] { "rowid" },
					"surveyServerId = ? AND otherId = ?", new String[] {
							surveyServerId, otherId }, null, null, null);
			// An existing row is updated rather than duplicated; only the first match is touched.
			if (prev.moveToNext()) {
				db.execSQL(
						"UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?",
						new String[] { Long.toString((new Date().getTime()) / 1000), Long.toString(prev.getLong(0)) });
				prev.close();
			} else {
				prev.close();
				db.execSQL(
						"INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)",
						new String[] { surveyServerId, otherId, Long.toString((new Date().getTime()) / 1000) });
			}
		} else {

			// Without an otherId, any response row for the survey matches, whatever its otherId.
			Cursor prev = db.query("survey_responses", new String[] { "rowid" },
					"surveyServerId = ?", new String[] { surveyServerId }, null,
					null, null);
			if (prev.moveToNext()) {

				db.execSQL(
						"UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?",
						new String[] { Long.toString((new Date().getTime()) / 1000), Long.toString(prev.getLong(0)) });
				prev.close();
			} else {
				prev.close();
				db.execSQL(
						"INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)",
						new String[] { surveyServerId, Long.toString((new Date().getTime()) / 1000) });
			}
		}
	} 
	
	/**
	 * Calling setSurveyUnsynced first guarantees the response row that the unchecked moveToFirst
	 * below relies on.
	 */
	private void saveResponseAnswer(Context ctx, long questionId, String value) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);

		setSurveyUnsynced(ctx);
		
		Cursor response;
		if (otherId != null && otherId.length() > 0) {

			response = db.query("survey_responses", new String[] { "rowid" },
					"surveyServerId = ? AND otherId = ?", new String[] {
							surveyServerId, otherId }, null, null, null);
		} else {

			response = db.query("survey_responses", new String[] { "rowid" },
					"surveyServerId = ?", new String[] { surveyServerId },
					null, null, null);
		}
		response.moveToFirst();

		long responseId = response.getLong(0);
		// In survey_response_answers the surveyId column holds the response rowid, not the
		// survey's rowid.
		Cursor prev = db.query("survey_response_answers",
				new String[] { "rowid" }, "questionId = ? AND surveyId = ?",
				new String[] { Long.toString(questionId),
						Long.toString(responseId) }, null, null, null);
		// At most one answer row per question and response is kept: an existing one is
		// overwritten, otherwise one is inserted.
		if (prev.moveToNext()) {
			db.execSQL(
					"UPDATE survey_response_answers SET value = ? WHERE rowid = ?",
					new String[] { value, Long.toString(prev.getLong(0)) });
			prev.close();
		} else {
			prev.close();
			db.execSQL(
					"INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)",
					new String[] { Long.toString(responseId),
							Long.toString(questionId), value });
		}
	}

	/**
	 * Any action bar item triggers the same save-and-close as the Save button, whatever its index.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		if (save()) {
			dismiss();
		}
	}
}
