/*
 * Lists the zones held by the host activity's ZoneInformationManager and exports them as a CSV
 * file, which it shares through the system chooser. A save click needs the storage write
 * permission: if the permission is missing, the click requests it and stops, and a grant replays
 * the click through onRequestPermissionsResult. The export writes one row per location of each
 * zone to a file under the external storage root. It keeps that file in csvFile, so later saves
 * from the same fragment overwrite it. setUserVisibleHint rebuilds the list adapter each time the
 * page becomes visible.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.androidannotations.annotations.EFragment;

// Fragment that show data store in zoneInformationManager and that allows to save it.

@EFragment
public class SaveStepFragment extends Fragment {
    Button clearStep3Button;
    Button saveStep3Button;
    ZoneInformationManager zoneInformationManager;
    ListView zoneListView;
    /**
     * Set by the first export; while that file exists, later exports reuse it, so the name keeps
     * the timestamp of the first save.
     */
    File csvFile;

    public void initClearButton()
    {
        clearStep3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Empties the shared zone list, so a save made after this writes only the header
                // line.
                zoneInformationManager.clearZoneInformationList();
                ZoneAdapter zoneArrayAdapter = new ZoneAdapter(getContext(),zoneInformationManager.getZoneArrayList());
                zoneListView.setItemsCanFocus(true);
                zoneListView.setAdapter(zoneArrayAdapter);
            }
        });
    }

    public void initSaveButton()
    {
        saveStep3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // requestPermissions returns at once: without the grant, the save runs again from
                // the user's answer in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    checkWriteExternalStoragePermission();
                    return;
                }
                // Create CSV file
                createCSVFromZoneArrayList(zoneInformationManager.getZoneArrayList());

                // Send csv file
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // If the file was never created, the click ends with no share and no message.
                if(csvFile.exists()) {

                    // Both branches attach the file with type text/csv, as data and as EXTRA_STREAM:
                    // from API 24 through the app's FileProvider, before as a file URI.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority is the package name plus ".provider" and must match the
                        // FileProvider declared for the app.
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", csvFile);
                        sharingIntent.setDataAndType(uri, "text/csv");
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Grant temporary read permission to the receiving app
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    }
                    else {
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile));
                        sharingIntent.setDataAndType(Uri.fromFile(csvFile), "text/csv");
                    }


                    try {
                        // A failure to start the chooser is logged and shown as a short toast.
                        startActivity(Intent.createChooser(sharingIntent, "Share your results"));
                    } catch (Exception ex) {
                        Log.i("#### KHN DEBUG ####", "SAVE BUTTON PUSHED - SAVE STEP FRAGMENT : " + ex.toString());
                        Toast.makeText(getContext(), "The results could not be shared", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view
       View view = inflater.inflate(R.layout.zoning_setup_step3, container, false);
        // Get zoneInformationManager
        zoneInformationManager = ((ZoningSetupActivity) getActivity()).getZoneInformationManager();


        // Clear button init
        clearStep3Button = (Button)view.findViewById(R.id.cancelButton);
        initClearButton();

        // Save button init
        saveStep3Button = (Button)view.findViewById(R.id.saveStep3Button);
        initSaveButton();


        zoneListView = (ListView) view.findViewById(R.id.zoneListView);

        ZoneAdapter zoneArrayAdapter = new ZoneAdapter(getContext(),zoneInformationManager.getZoneArrayList());
        zoneListView.setItemsCanFocus(true);
        zoneListView.setAdapter(zoneArrayAdapter);


        return view;
    }

    // The pager builds this page before any location is saved: a new adapter each time the page
    // is shown lists the zones saved since.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // zoneListView stays null until onCreateView has run, and the hint can arrive before that.
        if (isVisibleToUser && zoneListView != null)
            zoneListView.setAdapter(new ZoneAdapter(getContext(), zoneInformationManager.getZoneArrayList()));
    }

    public String getCSVFileName()
    {
        String CSVFileName = "/export-";
        // Minute precision, pattern yyyy-MM-dd_HH:mm, in the default locale and time zone; the
        // leading slash in "/export-" joins the name to the storage directory path.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(Calendar.getInstance().getTime());
        CSVFileName = CSVFileName + timeStamp;
        CSVFileName = CSVFileName + ".csv";
        return CSVFileName;
    }

    public void createCSVFromZoneArrayList(ArrayList<ZoneInformation> zoneArraylist)
    {
        File dir;
        try
        {

            // A new path is made only for the first export or after the earlier file is gone; in
            // other cases the existing file is overwritten.
            if(csvFile == null || !csvFile.exists())
            {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ getCSVFileName());
            }
            else
            {
                dir = csvFile;
            }


            csvFile = dir;
            // The previous export left the file unreadable and unwritable, so access is restored
            // before PrintWriter opens the file, which empties its old contents.
            csvFile.setReadable(true);
            csvFile.setWritable(true);
            PrintWriter out = new PrintWriter(csvFile);

            StringBuilder sb = new StringBuilder();
            // Header order is MAC, location, date and time, minimum, average, maximum; the row
            // loop writes indices 0, 1, 2, 4, 3 to match, because the arrays hold maximum at 3 and
            // average at 4.
            String columnString =  "Zon MAC address";
            columnString += ',';
            columnString += "Location";
            columnString += ',';
            columnString += "Date and Time";
            columnString += ',';
            columnString += "Min RSSI";
            columnString += ',';
            columnString += "Average RSSI";
            columnString += ',';
            columnString += "Max RSSI";
            columnString += '\n';

            sb.append(columnString);

            String stringSeparator =  ",";
            String newColunm = "\n";

            // A zone with no locations adds no rows; two zones with three locations each give a
            // header and six rows.
            for(ZoneInformation zoneInformation : zoneInformationManager.getZoneArrayList())
            {
                for(String[] locationInformation : zoneInformation.locationInformation)
                {

                    sb.append(zoneInformation.getMyMacAddress());
                    sb.append(stringSeparator);
                    sb.append(locationInformation[0]);
                    sb.append(stringSeparator);
                    sb.append(locationInformation[1]);
                    sb.append(stringSeparator);
                    sb.append(locationInformation[2]);
                    sb.append(stringSeparator);
                    sb.append(locationInformation[4]);
                    sb.append(stringSeparator);
                    sb.append(locationInformation[3]);
                    sb.append(newColunm);
                }
            }

            out.write(sb.toString());
            out.close();
            // Access is removed again after closing, and the next export restores it at the top of
            // this method.
            csvFile.setWritable(false);
            csvFile.setReadable(false);
        }
        catch(FileNotFoundException e)
        {
            ErrorManager.getInstance().DisplayError(e);
        }


    }

    public void checkWriteExternalStoragePermission() {

        // onRequestPermissionsResult does not check this request code and reacts to any result.
        int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, since one permission is requested. An empty array, as
        // when the request is cancelled, or a denial leaves the save undone. A grant replays the
        // click, which now passes the permission check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveStep3Button.performClick();
    }

}
