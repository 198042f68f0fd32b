/*
 * Uploads each regular file in the go-e folder on external storage to a JSON endpoint, then moves
 * it into an archive subfolder. onPreExecute builds the helpers on the UI thread and shows a
 * dialog. doInBackground then walks the folder through readFolder, and for each file sendFile and
 * salvoArchivioDati run in turn. onPostExecute toasts, closes the dialog and reloads the activity.
 * The fields are set only in onPreExecute, so the task must be started with execute and not by
 * calling doInBackground directly.
 */
package it.bravovik.go_e_onboard_computer.connection;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import it.bravovik.go_e_onboard_computer.R;
import it.bravovik.go_e_onboard_computer.funzioniglobali.FunzioniGlob;
import it.bravovik.go_e_onboard_computer.funzioniglobali.PostConnection;
import it.bravovik.go_e_onboard_computer.funzioniglobali.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class AsyncHttpPostTask extends AsyncTask<String, String, String> {

    private static final String TAG = AsyncHttpPostTask.class.getSimpleName();

    private FunzioniGlob fg;
    private PostConnection con;
    private Session sessione;
    private HashMap<String, String> params;
    private String url;
    private AppCompatActivity activity;

    public AsyncHttpPostTask(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... strings) {

        Log.d(TAG, "doInBackground");

        // With an empty stored serial no file is sent, yet onPostExecute still shows the end toast
        // and reloads the screen.
        if ( sessione.getId().length()>0 ) readFolder();
        return "Json Working";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fg      = new FunzioniGlob(activity);
        con     = new PostConnection();
        sessione= new Session(activity);
        params  = new HashMap<String, String>();
        url     = fg.baseUrlJson()+"csv";
        fg.startDialog();
    }
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Toast.makeText(activity, activity.getString(R.string.p_end), Toast.LENGTH_SHORT).show();
        fg.quitDialog();
        // Starting the same intent and then finishing recreates the current screen.
        activity.startActivity(activity.getIntent());
        activity.finish();
    }

    private void readFolder() {

        File externalStorageDir = new File( Environment.getExternalStorageDirectory() + "/go-e");

        File[] dirFiles = externalStorageDir.listFiles();
        // listFiles returns null when the folder is missing or is not a directory, so that case is
        // skipped along with an empty folder.
        if (dirFiles != null && dirFiles.length != 0) {
            for (int ii = 0; ii < dirFiles.length; ii++) {
                // skip sub-folders such as the archive folder
                if (dirFiles[ii].isDirectory()) continue;
                String filePath = dirFiles[ii].toString();
                String nameFile = dirFiles[ii].getName();
                sendFile(filePath,nameFile);
            }
        }
    }

    private void sendFile(String filePath,String nameFile) {
        File currentFile = new File(filePath);
        String dataset = "";

        // On a read error the text read so far is still sent, and the file is still archived.
        try {
            BufferedReader br = new BufferedReader(new FileReader(currentFile));
            String line;

            // readLine strips line breaks, so each line gets its own back.
            while ((line = br.readLine()) != null) {
                dataset += line + "\n";
            }

            br.close();
        } catch (IOException e) {
        }

        // One map is reused for every file, and each put overwrites the same four keys, so no
        // value is carried over from the previous file. An unset user id is sent as "-1".
        params.put("id",""+sessione.getUserId());
        params.put("serial",""+sessione.getId());
        params.put("name",""+nameFile);
        params.put("dataset",""+dataset);
        con.connect(url,TAG,params);
        // Archiving follows the connect call with no check of its result.
        salvoArchivioDati(currentFile);
    }
    private void salvoArchivioDati(File currentFile) {
        Calendar c = Calendar.getInstance();
        // No field is padded, so the fourth month at minute 7 gives "4-..._..-7". Files archived
        // in the same minute get a number after the time.
        String data= (c.get(Calendar.MONTH) + 1)+"-"+c.get(Calendar.DAY_OF_MONTH)+"-"+c.get(Calendar.YEAR)+"_"+c.get(Calendar.HOUR_OF_DAY)+"-"+c.get(Calendar.MINUTE);
        File currentFolderArchivied  = new File( Environment.getExternalStorageDirectory() + "/go-e/archivied" );
        File currentFileArchivied = new File(currentFolderArchivied,"temp_go_e_dataset_"+data+".csv");
        // If the base name exists, the loop tries "_1", then "_2", and so on until it finds a free
        // name. When the folder does not exist yet, nothing in it exists and the base name is
        // kept.
        for (int n = 1; currentFileArchivied.exists(); n++)
            currentFileArchivied = new File(currentFolderArchivied,"temp_go_e_dataset_"+data+"_"+n+".csv");

        if ( !currentFolderArchivied.exists() ) {
            currentFolderArchivied.mkdir();
        }

        // If the rename fails, the delete still removes the original, so it is not sent again on
        // the next run.
        if ( currentFile.exists() ) currentFile.renameTo(currentFileArchivied);
        currentFile.delete();
    }
}
