/*
 * Lists the names of documents of the type passed in the intent, marks each row by its state in
 * userDownloads, and on a tap offers to open, download or email that document.
 * handleDocumentAction is static and needs only a Context and a URL; when a download is queued, it
 * redraws the list through the static lv if one is set. Between onStart and onStop the activity
 * listens to DownloadsManager. Each change posts a refresh to the main thread, where getView
 * re-queries the visible rows.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;

public class ShowDocuments extends ListActivity implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener {

  /**
   * Comes from the "type" intent extra, which onCreate requires: without the extras or the key,
   * onCreate fails.
   */
  private String type;
  private static ListView lv;
  /**
   * values and downloaded are parallel arrays indexed by list position, both sized from the
   * query's row count.
   */
  private String[] values;
  private boolean[] downloaded;
  private static MySimpleArrayAdapter adapter;

  /**
   * Created with the activity on the main thread, so runnables posted to it run there.
   */
  Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.show_documents);

    type = getIntent().getExtras().getString("type");
    
    ActionBar bar = (ActionBar)this.findViewById(R.id.action_bar);
    
    // The check ignores case, so "Daily" and "DAILY" both retitle the bar; other types keep the
    // layout's title.
    if (type.toLowerCase().equals("daily")) {
    	bar.setText("Show Dailies");
    }

    // ORDER BY name fixes the order, so list position i shows the i-th name returned.
    Cursor documents = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name FROM documents WHERE type = ? ORDER BY name", new String[] { type });
    values = new String[documents.getCount()];
    downloaded = new boolean[documents.getCount()];
    int i = 0;
    while (documents.moveToNext()) {
      values[i] = documents.getString(1);
      i++;
    }
    documents.close();

    adapter = new MySimpleArrayAdapter(this, values);
    adapter.setNotifyOnChange(true);

    setListAdapter(adapter);

    lv = getListView();
    lv.setOnItemClickListener(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    DownloadsManager.addListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    DownloadsManager.removeListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // ArrayAdapter reports each item's position as its id, so id indexes values directly. The
    // document is then found by name, and the first match is used.
    Cursor doc = FMDatabase.getDatabase(this).rawQuery("SELECT url FROM documents WHERE name=?", new String[] { values[(int) id] });
    doc.moveToFirst();

    handleDocumentAction(this, doc.getString(0));

    doc.close();
  }

  /**
   * Shows nothing if no document has this URL. The positive button depends on userDownloads: a row
   * with completed set gives Open, no row gives Download, and a row whose completed is still null
   * gives no positive button, leaving only Email and Cancel.
   */
  public static void handleDocumentAction(final Context ctx, final String url) {
    Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId,  documents.url, documents.name, documents.rowId FROM documents WHERE url = ?", new String[]{
        url
    });
    if (handout.moveToFirst()) {
      final String documentId = handout.getString(0);
      final String permalink = handout.getString(1);
      final String name = handout.getString(2);
      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      builder.setTitle(SyncEngine.localizeString(ctx, SyncEngine.localizeString(ctx, "What would you like to do with ")) + name + "?");

      Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{
          url
      });
      if (dl.moveToFirst()) {
        // Only finished downloads can be opened
        if (!dl.isNull(0)) {
          final String localDocPath = dl.getString(2);
          builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              try {
                // A logging failure is ignored so that the document still opens.
                UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
              } catch (Exception e) {
              }

              try {
                // Any failure while building or starting the view intent ends in the
                // missing-application alert instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                File file = new File(localDocPath);
                i.setDataAndType(Uri.fromFile(file), "application/pdf");
                ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
              } catch (Exception e) {
                new AlertDialog.Builder(ctx)
                    .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
                    .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                    .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null).create().show();
              }
            }
          });
        }
      } else {
        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            UserDatabase.logAction(ctx, "Downloading Show Document", documentId);

            DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);
            // lv is null until a ShowDocuments screen has been created. invalidateViews redraws
            // the visible rows, so each one re-queries userDownloads.
            if (lv != null) {
              lv.invalidateViews();
            }
          }
        });
      }
      dl.close();

      builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

          UserDatabase.logAction(ctx, "Emailing Show Document", documentId);

          Intent i = new Intent(Intent.ACTION_VIEW);
          // The mail carries the document name as subject and its stored URL as body, both
          // percent-encoded for the mailto query.
          i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink)));
          ctx.startActivity(i);
        }
      });
      builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
      builder.create().show();
    }
    handout.close();
  }

  /**
   * Inflates a fresh row on every call, sets its icon and spinner from userDownloads matched by
   * document name, and records a finished state in downloaded.
   */
  public class MySimpleArrayAdapter extends ArrayAdapter<String> {

    private final Context ctx;
    private final String[] values;

    public MySimpleArrayAdapter(Context context, String[] values) {
      super(context, R.layout.show_documents_list, values);
      this.ctx = context;
      this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View rowView = inflater.inflate(R.layout.show_documents_list, parent, false);
      TextView textView = (TextView) rowView.findViewById(R.id.pdftitle);
      ImageView imageView = (ImageView) rowView.findViewById(R.id.icon_chevron);
      ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.spinner);

      textView.setText(values[position]);

      if (values[position] != null) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, completed FROM userDownloads WHERE name = ?", new String[] { values[position] });
        if (c.moveToFirst()) {
          // A completed value of 1 marks a finished download: the chevron is shown and the spinner
          // hidden. Any other value, including null (which getInt reads as 0), shows the spinner.
          if (c.getInt(1) == 1) {
            downloaded[position] = true;

            imageView.setImageResource(R.drawable.expander_minimized);
            pb.setVisibility(View.GONE);
          } else {
            pb.setVisibility(View.VISIBLE);
            imageView.setImageResource(android.R.color.transparent);
          }
        } else {
          // No download row means no spinner and no icon.
          pb.setVisibility(View.GONE);

          downloaded[position] = false;
          imageView.setImageResource(android.R.color.transparent);
        }

        c.close();
      }

      return rowView;
    }

  }

  @Override
  public void downloadsChanged() {
    // Posting to the handler keeps the view calls on the main thread, whichever thread
    // DownloadsManager calls from. notifyDataSetChanged makes the list call getView again, which
    // re-reads each row's download state.
    handler.post(new Runnable() {

      @Override
      public void run() {
        lv.invalidate();
        adapter.notifyDataSetChanged();
      }

    });
  }
}
