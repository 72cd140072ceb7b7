/*
 * Shows an issuer's programs as a list of front images, then previews the one the user picks.
 * onCreate reads the intent extras, fills the header, and parses and sorts the program JSON on a
 * background thread before handing it to the adapter on the UI thread. A tap asks for that
 * program's details through getIssuerPrograms, and statusCompletedOk opens PreviewArtifactActivity
 * with the first program returned. When the preview ends with RESULT_OK, onActivityResult calls
 * gotoCards on the main activity and finishes this screen with RESULT_OK.
 */
package com.synovan.walgo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.Issuer;
import com.synovan.walgo.domain.IssuerProgram;
import com.synovan.walgo.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class SelectProgramActivity extends OnDemandBaseActivity {
  static final String ISSUER_EXTRA_KEY = "issuer";
  static final String PROGRAMS_EXTRA_KEY = "programs";
  static final String LOGO_EXTRA_KEY = "logo";
  static final String PROGRAM_EXTRA_KEY = "program";
  public static final String ARTIFACT_TYPE_KEY = "artifact_type";
  /**
   * Defaults to CARD and is replaced by the intent extra in onCreate; the click handler and
   * statusCompletedOk both read it.
   */
  private int artifactType = CARD;
  private static final String LOGTAG = "SelectProgramActivity";
  /**
   * Set by setupIssuerViews during onCreate; the click handler uses its host id, so it must be set
   * before any tap.
   */
  private Issuer issuer;

  /**
   * Kept as the row view's tag, so getView can reuse a row's thumbnail without looking it up
   * again.
   */
  static class ViewHolder {
    ImageView image;
  }

  private class ProgramListAdapter extends BaseAdapter {
    private final List<IssuerProgram> programs = Collections.synchronizedList(new ArrayList<IssuerProgram>());
    private final LayoutInflater inflater;

    public ProgramListAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole list rather than appending, then notifies the ListView so it asks for
     * getCount and getView again.
     */
    public void setPrograms(List<IssuerProgram> programs) {
      synchronized (programs) {
        this.programs.clear();
        this.programs.addAll(programs);
      }
      notifyDataSetChanged();
    }

    public int getCount() {
      return programs.size();
    }

    public IssuerProgram getItem(int position) {
      return programs.get(position);
    }

    public long getItemId(int position) {
      // The position doubles as the id, so ids follow the sorted order, not anything stored in the
      // program.
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new row is inflated only when the ListView has no recycled row to hand back.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.program_list_item, null);
        holder = new ViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.thumbnail);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.image.setImageBitmap(getItem(position).getFrontImage());
      return convertView;
    }

  }

  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to CARD when the caller set no artifact type.
    artifactType = getIntent().getIntExtra(ARTIFACT_TYPE_KEY, CARD);
    String logo = (String) getIntent().getSerializableExtra(LOGO_EXTRA_KEY);

    setContentView(R.layout.issuer_programs_page);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Show the issuer logo when one was passed in
    if (logo != null) {
      Bitmap logoBitmap = ImageUtils.base64ToBitmap(logo);
      ImageView logoView = (ImageView) findViewById(R.id.image);
      logoView.setImageBitmap(logoBitmap);
    }

    setupIssuerViews();

    final ProgramListAdapter adapter = new ProgramListAdapter(this);
    setListAdapter(adapter);

    ListView listView = getListView();
    // The loading view stays visible while the adapter is empty, so it shows until the background
    // thread delivers programs, and it remains if none arrive.
    listView.setEmptyView(findViewById(R.id.loading));
    listView.setTextFilterEnabled(false);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With OFFER_OR_NOTIFICATION, a program of type "Notification" becomes NOTIFICATION, and
        // any other type, null included, becomes REWARD; every other artifact type is passed on
        // unchanged.
        int trueArtifactType = artifactType;
        IssuerProgram program = adapter.getItem(position);
        // Type 4 covers both kinds; pick the real one from the program type
        if (artifactType == OFFER_OR_NOTIFICATION) {
          if ("Notification".equals(program.getType())) {
            trueArtifactType = NOTIFICATION;
          }
          else {
            trueArtifactType = REWARD;
          }
        }
        getIssuerPrograms(issuer.getHostId(), program.getId(),
            trueArtifactType);
      }
    });

    // Parsing and sorting run off the UI thread, but the adapter is only changed through
    // runOnUiThread, because list adapters must be updated on the UI thread.
    new Thread() {
      @Override
      public void run() {

        final ArrayList<IssuerProgram> programs = new ArrayList<IssuerProgram>();

        JSONArray jsPrograms = (JSONArray) getIntent().getSerializableExtra(PROGRAMS_EXTRA_KEY);
        for (int i = 0; i < jsPrograms.length(); i++) {
          JSONObject jsProgram = jsPrograms.getJSONObject(i);
          IssuerProgram program = new IssuerProgram(jsProgram);
          programs.add(program);
        }
        // Programs with a null name sort first, and the rest use String.compareTo, which is
        // case-sensitive. For example, [null, "b", "B"] becomes [null, "B", "b"].
        Collections.sort(programs, new Comparator<IssuerProgram>()
        {
          public int compare(IssuerProgram lhs, IssuerProgram rhs)
          {
            if (lhs.getName() == null) {
              return rhs.getName() == null ? 0 : -1;
            }
            if (rhs.getName() == null) {
              return 1;
            }
            return lhs.getName().compareTo(rhs.getName());
          }
        });
        runOnUiThread(new Runnable() {
          public void run() {
            adapter.setPrograms(programs);
          }
        });
        Log.d(LOGTAG, programs.toString());
      }
    }.start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);
    // A preview that ends without RESULT_OK leaves this screen open so another program can be
    // picked. Other request codes go to the base class.
    if (requestCode == AppConstants.ACTIVITY_ID_PREVIEW_ARTIFACT) {
      if (resultCode == RESULT_OK) {
        WalletMain.getMainActivity().gotoCards();
        finish(RESULT_OK);
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void statusCompletedOk(OnDemandTask onDemandTask) {
    // Only the issuer-programs request is handled here; other completed request types are ignored.
    if (onDemandTask.getRequestType() == TYPE_GET_ISSUER_PROGRAMS) {
      JSONArray jsPrograms = onDemandTask.getJsPrograms();
      if (jsPrograms == null || jsPrograms.length() <= 0) {
        showErrorToast(R.string.no_programs_for_issuer);
      }
      else {
        // Only the first program in the response is previewed, and any others are dropped.
        JSONObject jsProgram = jsPrograms.getJSONObject(0);

        Intent intent = new Intent(this, PreviewArtifactActivity.class);
        intent.putExtra(ARTIFACT_TYPE_KEY, artifactType);
        intent.putExtra(PROGRAM_EXTRA_KEY, jsProgram);
        startActivityForResult(intent, AppConstants.ACTIVITY_ID_PREVIEW_ARTIFACT);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false keeps this screen from showing an options menu.
    return false;
  }

  private void setupIssuerViews() {
    issuer = (Issuer) getIntent().getSerializableExtra(ISSUER_EXTRA_KEY);
    TextView name = (TextView) findViewById(R.id.name);
    // The issuer name is formatted into a string resource, and the result is parsed as HTML so any
    // markup in that resource is displayed.
    name.setText(Html.fromHtml(getString(R.string.issuer_item_issuer_name, issuer.getName())), TextView.BufferType.SPANNABLE);
  }
}
