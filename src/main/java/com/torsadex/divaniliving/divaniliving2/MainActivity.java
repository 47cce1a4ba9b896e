/*
 * Runs a single screen that finds a Bluetooth LE device, connects to it, learns which of five d4
 * positions it reports and their states, and sends commands when the user taps the light, aux,
 * audio or d4 buttons. Startup runs onCreate, then inizio, then iniziaScan, which polls the
 * handler's device list every 1.6 s until a name test matches. BluetoothHandler reports the link
 * through setConnectStatus, and setButtonEnable then starts inviaAction1. nuovoDivaniLiving picks
 * one of two framings: string commands with exact-string replies, or raw byte arrays with a
 * fixed-position status frame. Presence flags, on flags, bltbool, finito and primoAvvio are shared
 * by recListener, the startup sequence and the touch handlers, and a disconnect, a denied
 * permission or onDestroy ends the process.
 */
package com.torsadex.divaniliving.divaniliving2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
public class MainActivity extends Activity {

    // Name of the private SharedPreferences file. iniziaScan writes the key "quale" into it as "1"
    // or "2", depending on which name test matched the chosen device.
    private static final String MY_PREFERENCES = "MyPref";
    // Holds the last value that BluetoothHandler reported through setConnectStatus. iniziaScan
    // starts a new LE scan only while it is false. When it is true, iniziaScan treats the call as
    // a request to disconnect.
    private boolean isConnected;
    private boolean[] digitalVal;
    private int[] analogVal;

    private BLEDeviceListAdapter listViewAdapter;
    private ListView bleDeviceListView;
    private TextView scanButton;
    // Wraps a Transmitter over the same bluetoothHandler and hands incoming frames to recListener.
    // Every outgoing command in this class calls bluetoothHandler.sendData directly instead.
    private Protocol protocol;

    private BluetoothHandler bluetoothHandler;
    // Address of the device that iniziaScan chose; null means none has been chosen yet. Every
    // command handler checks it before sending. The scale pulse on the connect button keeps going
    // only while it is null.
    private String mDeviceAddress;
    private Dialog mDialog;

    // Request code passed to requestPermissions in onResume and matched again in
    // onRequestPermissionsResult.
    static final int PERMPOS = 1;

    ProgressBar spinner;
    ProgressBar spinnerConnect;
    Button divano;
    Button luce1inizio;
    Button luce2inizio;
    Button bltinizio;
    ImageView sfondoinizio;
    Button scritta;
    Button entra;
    Button logo;
    Button connect;
    Button lucesx;
    Button lucedx;
    Button aux;
    Button blt;
    Button www;
    Button d41;
    Button d42;
    Button d43;
    Button d44;
    Button d45;
    Button d42S;
    Button d43S;

    Button play;
    Button prev;
    Button next;

    // Set once iniziaScan connects to a device, so a later index in the same loop, or a poll that
    // is still pending, does not connect a second time. setButtonDisable clears it.
    boolean stop = false;
    // Index in the handler's device list of the device to connect to; 0 means "take the current
    // loop index". For a list A, B, C whose first match is C, it becomes 2 and item 2 is
    // connected. A first match at index 0 also leaves it at 0, which is still the right item.
    int numeroConnessione = 0;
    int numeroFreccia = 0;
    int sedutaInt = 0;
    int scrollX = 0;
    int bltInt=0;
    int d4sxInt=0;
    int d4dxInt=0;
    int riscdxInt=0;
    int riscsxInt=0;
    // Step counter for the paced startup sequence in inviaAction1. Steps 1 to 9 each send once,
    // and step 10 builds the layout. setButtonDisable resets it to 0.
    int intInvia=0;
    private TextView tv = null;
    int intConn=0;

    // Presence flags for positions 1 to 5. Only five patterns are recognised: one to five leading
    // true values. The pattern picks both the layout and which button stands for each position. A
    // pattern such as true, false, true, false, false matches no layout branch, so nothing is
    // shown for it.
    boolean d41bool = false;
    boolean d42bool = false;
    boolean d43bool = false;
    boolean d44bool = false;
    boolean d45bool = false;
    // On/off state per position, as the device reports it. The layout step gives each mapped
    // button the sedacc background when its flag is true. Later status messages switch the button
    // between sed and sedacc.
    boolean d1boolacceso = false;
    boolean d2boolacceso = false;
    boolean d3boolacceso = false;
    boolean d4boolacceso = false;
    boolean d5boolacceso = false;
    // Audio state from the most recent status. While it is false, every d4 button shows a toast
    // instead of sending.
    boolean bltbool = false;
    // Set when the string-framing layout step has finished. Before that, recListener only records
    // flags; afterwards it also changes button backgrounds.
    boolean finito = false;
    // Chosen in iniziaScan by which name test matched. False selects the string framing:
    // inviaGenerale and inviaAction to send, whole-message matching in recListener to receive.
    // True selects raw byte arrays through sendData and the fixed-index status parser.
    // setButtonDisable resets it to false.
    boolean nuovoDivaniLiving = false;
    // Used by the raw framing only. It stays true until a first status frame with the expected
    // marker at index 3 has built the layout. After that, every frame is treated as a state
    // update.
    boolean primoAvvio=true;

    String titoloBlt="Sei sicuro di voler spegnere il bluetooth audio?";
    String poggiatestaText="Disattivare movimento poggiatesta";

    private final static boolean INPUT = false;
    private final static boolean OUTPUT = true;
    private final static boolean LOW = false;
    private final static boolean HIGH = true;

    // Sets up the whole screen and its wiring before any Bluetooth traffic. Every d4 button, the
    // light and audio buttons and the connect button start hidden or disabled. It starts the
    // connect pulse, creates the handler, protocol and listeners, and attaches every touch
    // handler. It ends by calling inizio, which starts the first scan one second later.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because the framework refuses a window feature once
        // content has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);
        //Imposto la funzionalità di scansione sul TextView
        scanButton = findViewById(R.id.scanTV);
        //ListView dove mostro i dispositivi BLE
        bleDeviceListView = findViewById(R.id.bleDeviceListView);
        final Button button = findViewById(R.id.invia);

        spinner = findViewById(R.id.progressBar1);
        spinnerConnect= findViewById(R.id.progressBarConnect);
        divano= findViewById(R.id.divano);
        luce1inizio= findViewById(R.id.luce1inizio);
        luce2inizio= findViewById(R.id.luce2inizio);
        bltinizio= findViewById(R.id.bltinizio);
        sfondoinizio= findViewById(R.id.sfondoinizio);
        scritta= findViewById(R.id.mettiticomodo);
        entra= findViewById(R.id.entra);
        logo= findViewById(R.id.logoinizio);
        connect= findViewById(R.id.connect);
        d41= findViewById(R.id.d41);
        d42= findViewById(R.id.d42);
        d43= findViewById(R.id.d43);
        d44= findViewById(R.id.d44);
        d45= findViewById(R.id.d45);

        d42S= findViewById(R.id.d42S);
        d43S= findViewById(R.id.d43S);

        // Every d4 button and both S alternates start transparent and disabled. Only the layout
        // step, in inviaAction1 or in the first raw frame in recListener, makes a subset of them
        // visible and enabled.
        d41.setAlpha((float) 0.0);
        d42.setAlpha((float) 0.0);
        d43.setAlpha((float) 0.0);
        d44.setAlpha((float) 0.0);
        d45.setAlpha((float) 0.0);
        d42S.setAlpha((float) 0.0);
        d43S.setAlpha((float) 0.0);
        d41.setEnabled(false);
        d42.setEnabled(false);
        d43.setEnabled(false);
        d44.setEnabled(false);
        d43S.setEnabled(false);
        d42S.setEnabled(false);
        d45.setEnabled(false);


        lucesx= findViewById(R.id.luce2);
        lucedx= findViewById(R.id.luce1);
        aux= findViewById(R.id.aux);

        blt= findViewById(R.id.blt);
        play= findViewById(R.id.play);
        prev= findViewById(R.id.prev);
        next= findViewById(R.id.next);
        www= findViewById(R.id.www);

        getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).getString("quale", "Nessuna");



        // Until startup completes, the lights, audio and aux buttons are disabled, and the lights
        // and audio buttons are also transparent. The connect button is replaced by
        // spinnerConnect. setButtonEnable and the layout step undo this in two stages.
        lucesx.setEnabled(false);
        lucedx.setEnabled(false);
        blt.setEnabled(false);
        aux.setEnabled(false);
        connect.setEnabled(false);
        connect.setAlpha((float) 0.0);
        spinnerConnect.setVisibility(View.VISIBLE);
        lucesx.setAlpha((float) 0.0);
        lucedx.setAlpha((float) 0.0);
        blt.setAlpha((float) 0.0);
        // Starts the endless scale pulse on the connect button. The pulse stops on its own once
        // mDeviceAddress is set.
        animazionevoid();

        //Inizializzo l'adapter che mi permette di interagire con la ListView
        listViewAdapter = new BLEDeviceListAdapter(this);
        //Inizializzo i valori digitali e analogici
        digitalVal = new boolean[14];
        analogVal = new int[14];

        //Inizializza il bluetoothHandler la prima volta che avvio l'app
        bluetoothHandler = new BluetoothHandler(this);
        //Imposto il listener che rileva quando sono connesso
        bluetoothHandler.setOnConnectedListener(new BluetoothHandler.OnConnectedListener() {
            // Both a new connection and a lost connection arrive here. A false value leads to
            // setButtonDisable, which ends the process one second later.
            @Override
            public void onConnected(boolean isConnected) {
                //Una volta connesso eseguo la funzione setConnectStatus
                setConnectStatus(isConnected);
            }
        });

        protocol = new Protocol(this, new Transmitter(this, bluetoothHandler));
        //Imposto il Listener che mi notifica quando ricevo dati
        protocol.setOnReceivedDataListener(recListener);


        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes a literal byte array straight to the handler, with no start byte added
                // and no nuovoDivaniLiving check.
                bluetoothHandler.sendData(new byte[]{});
            }

        });



        // Intro screen. On release, the four intro views start a shared 500 ms fade and are set to
        // GONE in the same call, so they stop taking layout space and touches at once.
        entra.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press feedback shared by every button in this screen: ACTION_DOWN dims the
                // button to 0.5 and ACTION_UP restores 1 and performs the action. Other actions,
                // such as ACTION_CANCEL, change nothing, so a cancelled gesture leaves the button
                // dimmed. The release point is not checked, so lifting the finger outside the
                // button still triggers the action.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    entra.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    entra.setAlpha((float) 1);

                    final AlphaAnimation puls = new AlphaAnimation((float)1, (float) 0);
                    puls.setDuration(500);

                     logo.startAnimation(puls);
                     sfondoinizio.startAnimation(puls);
                     scritta.startAnimation(puls);
                     entra.startAnimation(puls);

                    logo.setVisibility(View.GONE);
                    entra.setVisibility(View.GONE);
                    scritta.setVisibility(View.GONE);
                    sfondoinizio.setVisibility(View.GONE);

                }
                // Returning false leaves the event to the Button's own touch handling. That
                // handling accepts the gesture, so the later events of the same gesture keep
                // reaching this listener.
                return false;
            }
        });


        connect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    connect.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    connect.setAlpha((float) 1);
                    // iniziaScan is always called first. If the link is up, isConnected is true
                    // and that call runs setConnectStatus(false), which exits after one second.
                    // Otherwise it starts a scan and a 1.6 s poll.
                    iniziaScan();

                    // No device chosen yet: a second poll and scan are started, and the button
                    // hides behind spinnerConnect until setButtonEnable brings it back.
                    if (mDeviceAddress == null)
                    {

                    iniziaScan();


                        connect.setEnabled(false);
                        connect.setAlpha((float) 0.0);
                        spinnerConnect.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A device has been chosen: after the toast, the activity finishes and the
                        // process exits 1.5 s later. This timer runs alongside any exit timer that
                        // iniziaScan may also have started.
                        Toast.makeText(MainActivity.this,"Disconnected",Toast.LENGTH_SHORT).show();
                        new CountDownTimer(1500, 100) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                finish();
                                System.exit(0);
                            }
                        }.start();
                    }

                }
                return false;
            }

            });


        // All three transport buttons open the system music player through
        // MediaStore.INTENT_ACTION_MUSIC_PLAYER, and none of them sends anything to the device.
        // startActivity throws ActivityNotFoundException if no app handles that intent.
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                MainActivity.this.startActivity(i);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                MainActivity.this.startActivity(i);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                MainActivity.this.startActivity(i);
            }
        });
        // Left light toggle. It sends only when a device has been chosen, and nuovoDivaniLiving
        // picks the framing. inviaGenerale puts a zero start byte in front of a string command,
        // while the raw path hands a byte array to sendData unchanged. The button background
        // changes only when a status comes back through recListener.
        lucesx.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    lucesx.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    lucesx.setAlpha((float) 1);
                    if (mDeviceAddress != null) {

                        if (nuovoDivaniLiving==false)
                        {
                            inviaGenerale("");
                        }
                        else
                        {
                            bluetoothHandler.sendData(new byte[]{});
                        }

                    }




                }
                return false;
            }
        });

        // Right light toggle, with the same framing choice as the left one. Its background
        // likewise follows recListener, not this tap.
        lucedx.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    lucedx.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    lucedx.setAlpha((float) 1);

                    if (mDeviceAddress != null) {

                        if (nuovoDivaniLiving==false) {
                            inviaGenerale("");
                        }
                        else
                        {
                            bluetoothHandler.sendData(new byte[]{});
                        }


                    }


                }
                return false;
            }
        });


        // Aux toggle, with the same pattern: it needs a chosen device, uses the framing that
        // nuovoDivaniLiving picks, and its background follows the next status.
        aux.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    aux.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    aux.setAlpha((float) 1);

                    if (mDeviceAddress != null) {

                        if (nuovoDivaniLiving==false)
                        {
                        inviaGenerale("");
                        }
                        else
                        {
                            bluetoothHandler.sendData(new byte[]{});
                        }


                    }


                }
                return false;
            }
        });


        // Opens the site in whatever app handles ACTION_VIEW for an http URI. It works without a
        // device and sends nothing over Bluetooth.
        www.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    www.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    www.setAlpha((float) 1);

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sofa-shop.example"));
                    MainActivity.this.startActivity(i);


                }
                return false;
            }
        });




        // Needs a chosen device and bltbool. Unlike d42 to d45, it does not test the presence
        // pattern; it can only be tapped in the four- and five-position layouts, the only ones
        // that enable it.
        d41.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d41.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d41.setAlpha((float) 1);

                    if (mDeviceAddress != null) {
                        if(bltbool) {

                            if (nuovoDivaniLiving == false) {
                                inviaGenerale("");
                            } else {
                                bluetoothHandler.sendData(new byte[]{});
                            }

                        }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                return false;
            }
        });

        // d42 sends only in the layouts where it is shown: five positions, three positions and two
        // positions. In the four-position layout it is GONE and d42S takes its place. Any other
        // pattern falls through every branch, so a tap sends nothing and shows no toast.
        d42.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d42.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d42.setAlpha((float) 1);

                    if (mDeviceAddress != null) {

                        if(bltbool) {


                            if (nuovoDivaniLiving == false) {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {

                                // Logs the five presence flags as one concatenated string; the
                                // three-position pattern, for example, logs as
                                // truetruetruefalsefalse.
                                Log.d("invio",String.valueOf(d41bool) + String.valueOf(d42bool) + String.valueOf(d43bool)+ String.valueOf(d44bool) + String.valueOf(d45bool) );

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                                else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                                    if(bltbool) {
                                        Log.d("invio","invio 1");
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }

                    }





                }
                return false;
            }
        });

        // d43 sends in the five-, three- and one-position layouts. Its last branch needs only
        // d41bool true, which is the one-position layout where d43 is the single enabled button.
        d43.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d43.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d43.setAlpha((float) 1);

                    if (mDeviceAddress != null) {
                        if(bltbool) {
                            if (nuovoDivaniLiving == false) {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                                else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {


                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }

                    }


                }
                return false;
            }
        });


        // d44 is active in the five-, three- and two-position layouts. In the two-position layout
        // it sits with d42, while d43 stays transparent and disabled.
        d44.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d44.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d44.setAlpha((float) 1);

                    if (mDeviceAddress != null) {
                        if(bltbool) {
                            if (nuovoDivaniLiving == false) {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        inviaGenerale("");
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                                else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {


                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                        else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                    if(bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }

                    }


                }
                return false;
            }
        });

        // d45 sends only in the five- and four-position patterns, the only layouts in which it is
        // enabled.
        d45.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d45.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d45.setAlpha((float) 1);

                    if (mDeviceAddress != null) {
                        if (bltbool) {
                            if (nuovoDivaniLiving == false) {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if (bltbool) {
                                        inviaGenerale("");
                                    } else {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                                    if (bltbool) {
                                        inviaGenerale("");
                                    } else {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {

                                if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    if (bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    } else {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                                } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {


                                    if (bltbool) {
                                        bluetoothHandler.sendData(new byte[]{});
                                    } else {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        // Alternate for d42 in the four-position layout, where the first four flags are true and
        // the fifth is false. It sends only for that exact pattern and ignores taps otherwise.
        d42S.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d42S.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d42S.setAlpha((float) 1);

                    if (mDeviceAddress != null) {
                        if(bltbool) {

                                if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                                    if(bltbool) {
                                        if (nuovoDivaniLiving==false) {
                                            inviaGenerale("");
                                        }


                                        else
                                        {
                                            bluetoothHandler.sendData(new byte[]{});

                                        }

                                    }
                                    else
                                    {
                                        Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                                    }

                            }

                        }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }

                    }


                }
                return false;
            }
        });

        // Alternate for d43. It has no pattern test of its own and relies on being enabled only in
        // the four-position layout.
        d43S.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    d43S.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d43S.setAlpha((float) 1);

                    if (mDeviceAddress != null) {
                        if(bltbool) {

                            if (nuovoDivaniLiving==false) {

                                inviaGenerale("");


                            }

                            else
                            {
                                bluetoothHandler.sendData(new byte[]{});
                            }

                            }
                        else
                        {
                            Toast.makeText(MainActivity.this, "Turn ON Sofa Bluetooth to use the 4D", Toast.LENGTH_SHORT).show();
                        }

                    }



                }
                return false;
            }
        });



        // The audio toggle asks for confirmation first. Only the positive button sends, and the
        // negative button just closes the dialog. The background is not changed here; it follows
        // the next status from recListener.
        blt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    blt.setAlpha((float) 0.5);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    blt.setAlpha((float) 1);

                    if (mDeviceAddress != null) {

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Bluetooth")
                                .setMessage("Enable/Disable Bluetooth?")

                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (nuovoDivaniLiving==false) {
                                            inviaGenerale("");
                                        }


                                        else
                                        {
                                            bluetoothHandler.sendData(new byte[]{});
                                        }

                                    }
                                })

                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                    }
                                })
                                .setIcon(R.mipmap.blticon)
                                .show();

                    }

                }
                return false;
            }
        });



        // Ends setup by scheduling the first scan one second later. Everything else waits for that
        // scan and the connection callback.
        inizio();


    }
  

  
    // Starts one 1.6 s poll of the handler's device list and, when not connected, an LE scan. A
    // poll that finds no matching name calls iniziaScan again, so polling and scanning repeat
    // until a device is chosen. An exception inside the poll is only printed and stops the
    // repetition. When already connected, the call instead runs setConnectStatus(false), which
    // ends the process.
    public void iniziaScan(){

        new CountDownTimer(1600, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                try
                {


                    // An empty list means nothing is known yet, and the else branch at the end
                    // starts another round.
                    if(bluetoothHandler.getDeviceListAdapter().getCount()>0) {
                        for (int i = 0; i < bluetoothHandler.getDeviceListAdapter().getCount(); i++) {

                            // Devices with no name skip every name test; only the retry check
                            // below still applies to them.
                            if ((bluetoothHandler.getDeviceListAdapter().getItem(i).device.getName() != null)) {

                                // The name tests form an if/else chain, tried in this order: an
                                // exact match with the first literal, then a name containing the
                                // second, then a name containing the third. The first test that
                                // holds decides the framing mode and the stored "quale" value.
                                if ((bluetoothHandler.getDeviceListAdapter().getItem(i).device.getName().equals("")))
                                {


                                    // stop stays false until a connection is made here, so only
                                    // the first qualifying index connects.
                                    if (stop==false) {
                                        if(numeroConnessione==0)
                                        {
                                            numeroConnessione=i;
                                        }


                                        // The address goes to connect and is also kept in
                                        // mDeviceAddress. From then on the command handlers may
                                        // send, and the pulse animation ends at its next turn.
                                        BluetoothDevice item = bluetoothHandler.getDeviceListAdapter().getItem(numeroConnessione).device;
                                        bluetoothHandler.connect(item.getAddress());
                                        mDeviceAddress = item.getAddress();
                                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE).edit();
                                        editor.putString("quale", "1");
                                        // commit writes the preference synchronously before the
                                        // loop breaks out.
                                        editor.commit();
                                        stop = true;
                                        break;
                                    }
                                }
                                else if ((bluetoothHandler.getDeviceListAdapter().getItem(i).device.getName().contains("Living")) )
                                {


                                    if (stop==false) {

                                        if(numeroConnessione==0)
                                        {
                                            numeroConnessione=i;
                                        }
                                        // Same connection steps as the first branch, but "quale"
                                        // becomes "2". nuovoDivaniLiving stays false, so this
                                        // device uses the string framing.
                                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE).edit();
                                        editor.putString("quale", "2");
                                        editor.commit();
                                        BluetoothDevice item = bluetoothHandler.getDeviceListAdapter().getItem(numeroConnessione).device;
                                        bluetoothHandler.connect(item.getAddress());
                                        mDeviceAddress = item.getAddress();
                                        stop = true;
                                        break;
                                    }
                                }
                                else if ((bluetoothHandler.getDeviceListAdapter().getItem(i).device.getName().contains(""))) {

                                    if (stop == false)

                                        {
                                        if(numeroConnessione==0)
                                        {
                                            numeroConnessione=i;
                                        }

                                        // Only this third branch switches to the raw byte framing.
                                        // "quale" is stored as "1" here, the same value as in the
                                        // first branch.
                                        nuovoDivaniLiving=true;

                                        BluetoothDevice item = bluetoothHandler.getDeviceListAdapter().getItem(numeroConnessione).device;
                                        bluetoothHandler.connect(item.getAddress());
                                        mDeviceAddress = item.getAddress();
                                            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE).edit();
                                            editor.putString("quale", "1");
                                            editor.commit();
                                        stop = true;
                                        break;
                                    }

                                }

                            }



                            // Runs after the name tests for every index that did not connect,
                            // because a connection breaks out of the loop first. Reaching the last
                            // index without a connection starts a new round; with three
                            // non-matching devices, i = 2 triggers it.
                            if (i == bluetoothHandler.getDeviceListAdapter().getCount()-1)
                            {
                                if(stop == false)
                                {
                                    //TRY AGAIN
                                    iniziaScan();
                                }
                            }

                        }
                    }
                    else
                    {
                        //TRY AGAIN
                        iniziaScan();
                    }
                }
                catch (Exception e)
                {
                    // After an exception no new round is scheduled, so polling resumes only if
                    // something calls iniziaScan again.
                    e.printStackTrace();
                }

            }

        }.start();

        // Runs at once, before the poll scheduled above fires.
        if (!isConnected) {
            // The scan listener is replaced on every call. At the end of a scan it only relabels
            // scanButton and re-enables it; it never chooses a device.
            bluetoothHandler.setOnScanListener(new BluetoothHandler.OnScanListener() {
                @Override
                public void onScanFinished() {
                    scanButton.setText("Disconnected");
                    scanButton.setEnabled(true);
                }
                @Override
                public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {}
            });

            scanButton.setText("Disconnected");
            scanButton.setEnabled(false);
            // The onScan callback above does nothing, so picking a device rests entirely on the
            // poll of getDeviceListAdapter.
            bluetoothHandler.scanLeDevice(true);
        } else {
                    // A call made while connected counts as a disconnect request:
                    // setConnectStatus(false) stops the handler, and setButtonDisable exits.
                    setConnectStatus(false);
        }

     }



    //Funzione associata a scanOnClick
    public void scanOnClick(View v) {
      // A public method that takes a View, so it can serve as a click handler. It behaves like the
      // first iniziaScan call in the connect button handler, so using it while connected ends the
      // app.
      iniziaScan();
    }

    //Funzione connect status mi aiuta a settare isConnected a true (quando sono connesso) o false (quando sono disconnesso)
    //e aggiorno il testo di scanButton
    public void setConnectStatus(boolean isConnected) {
        // isConnected is stored first, so any iniziaScan call that follows already sees the new
        // state.
        this.isConnected = isConnected;
        if (isConnected) {
            showMessage("Connection successful");
            scanButton.setText("Connected");
            setButtonEnable();
        } else {
            // The handler's onPause and onDestroy run in that order before the UI is reset.
            // setButtonDisable then ends the process one second later.
            bluetoothHandler.onPause();
            bluetoothHandler.onDestroy();
            scanButton.setText("Disconnected");
            setButtonDisable();
        }
    }
    //Funzione che mostra un messaggio a schermo
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //Funzione che mi permette di ripristinare le variabili al valore iniziale una volta disconnesso
    private void setButtonDisable() {
      // Clears the connection state that iniziaScan and the startup sequence use: the address,
      // stop, the chosen index, the step counter and the framing mode. It then finishes the
      // activity and exits the process after one second.
      mDeviceAddress = null;
        stop = false;
        numeroConnessione = 0;
        intInvia=0;
        nuovoDivaniLiving = false;
        Toast.makeText(this,"Disconnected",Toast.LENGTH_SHORT).show();
        new CountDownTimer(1000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finish();
                System.exit(0);
            }
        }.start();
    }
    //Imposto i pulsanti quando sono connesso
    private void setButtonEnable() {

        // Turns the connect button into a disconnect control and fades the intro images. The
        // light, audio and aux buttons become visible but stay disabled until the layout step
        // enables them. A failure in this block is printed, and the spinner and timer below still
        // run.
        try {
            connect.setEnabled(true);
            connect.setAlpha((float) 1);
            connect.setBackgroundResource(R.mipmap.disconnect);
            spinnerConnect.setVisibility(View.GONE);
            final AlphaAnimation puls = new AlphaAnimation((float)1, (float) 0);
            puls.setDuration(500);
            luce1inizio.startAnimation(puls);
            luce2inizio.startAnimation(puls);
            bltinizio.startAnimation(puls);
            divano.startAnimation(puls);

            luce1inizio.setAlpha((float) 0.0);
            luce2inizio.setAlpha((float) 0.0);
            bltinizio.setAlpha((float) 0.0);
            divano.setAlpha((float) 0.0);

            lucesx.setAlpha((float)1);
            lucedx.setAlpha((float)1);
            blt.setAlpha((float)1);


            lucedx.setEnabled(false);
            lucesx.setEnabled(false);
            blt.setEnabled(false);
            aux.setEnabled(false);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // spinner stays visible through the startup exchange, and the layout step hides it again.
        spinner.setVisibility(View.VISIBLE);
//Mando i dati con un delay di due secondi


        new CountDownTimer(2000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                inviaAction1();

            }

        }.start();

    }




    //Funzione per inizializzare
    public void inizio() {
        // Holds the first iniziaScan back by one second after onCreate.
        new CountDownTimer(1000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                iniziaScan();

            }
        }.start();
    }




    //Invio la prima azione
    private void inviaAction1() {

        // String framing: each call increments intInvia and schedules one task 300 ms later on a
        // new Timer thread. For steps 1 to 9 the task sends through inviaAction, which calls back
        // here, so the chain advances one step per send. Step 10 builds the layout instead of
        // sending and schedules nothing further. A failed send stops the chain early, leaving the
        // buttons disabled and the spinner showing.
        if(nuovoDivaniLiving==false) {
            intInvia = intInvia + 1;
            // A new Timer is created for every step, and its own thread runs the task; that is why
            // the UI work below goes through runOnUiThread.
            Timer timer = new Timer();

            //Delay in millisecondi analizzare al meglio quale sia per dare il tempo di arrivo ed elaborazione alla scheda
            timer.schedule(new TimerTask() {
                @Override
                public void run() {


                    // Each step from 1 to 9 sends its own literal through inviaAction, which
                    // continues the chain. Step 10 does not call back, so the counter never goes
                    // past 10.
                    if (intInvia == 1) {
                        inviaAction("");
                        Log.d("", "invio1");

                    } else if (intInvia == 2) {
                        inviaAction("");
                        Log.d("", "invio2");

                    } else if (intInvia == 3) {
                        inviaAction("");
                        Log.d("", "invio3");

                    } else if (intInvia == 4) {
                        inviaAction("");
                        Log.d("", "invio4");

                    } else if (intInvia == 5) {
                        inviaAction("");
                        Log.d("", "invio5");

                    } else if (intInvia == 6) {
                        inviaAction("");
                        Log.d("", "invio6");

                    } else if (intInvia == 7) {
                        inviaAction("");
                        Log.d("", "invio7");

                    } else if (intInvia == 8) {
                        inviaAction("");
                        Log.d("", "invio8");

                    } else if (intInvia == 9) {
                        inviaAction("");
                        Log.d("", "invio9");

                    } else if (intInvia == 10) {
                        // Views may only be touched on the UI thread, so the layout is posted
                        // there from the timer thread. By this point recListener has had the whole
                        // send sequence to set the presence and on flags that the branches below
                        // read.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // With no position reported, the first four flags are set, giving
                                // the four-position pattern. This branch belongs to the else-if
                                // chain, so no layout branch runs in this pass and the d4 buttons
                                // stay hidden. The background pass below already uses the new
                                // flags.
                                if (d41bool == false && d42bool == false && d43bool == false && d44bool == false && d45bool == false) {

                                    d41bool = true;
                                    d42bool = true;
                                    d43bool = true;
                                    d44bool = true;

                                    Log.e("", "");

                                } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                                    final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                                    puls.setDuration(200);
                                    d42S.startAnimation(puls);
                                    d43S.startAnimation(puls);
                                    d45.startAnimation(puls);
                                    d41.startAnimation(puls);
                                    d41.setVisibility(View.VISIBLE);
                                     d45.setVisibility(View.VISIBLE);
                                     d42S.setVisibility(View.VISIBLE);
                                     d43S.setVisibility(View.VISIBLE);
                                     d42S.setVisibility(View.VISIBLE);
                                     d43S.setVisibility(View.VISIBLE);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        d42S.setElevation(2);
                                        d43S.setElevation(2);
                                    }

                                    d42.setVisibility(View.GONE);
                                    d43.setVisibility(View.GONE);
                                    d44.setVisibility(View.GONE);

                                    d42S.setAlpha((float) 1);
                                    d43S.setAlpha((float) 1);
                                    d42.setAlpha((float) 0);
                                    d43.setAlpha((float) 0);
                                    d44.setAlpha((float) 0);
                                    d45.setAlpha((float) 1);
                                    d41.setAlpha((float) 1);
                                    d41.setEnabled(true);
                                    d42.setEnabled(false);
                                    d43.setEnabled(false);
                                    d44.setEnabled(false);
                                    d45.setEnabled(true);
                                    d43S.setEnabled(true);
                                    d42S.setEnabled(true);

                                    Log.e("bool ", "primo");



                                } else if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                    final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                                    puls.setDuration(200);
                                    d41.startAnimation(puls);
                                    d42.startAnimation(puls);
                                     d45.startAnimation(puls);

                                     d43.startAnimation(puls);
                                     d44.startAnimation(puls);

                                     d41.setVisibility(View.VISIBLE);
                                     d42.setVisibility(View.VISIBLE);
                                     d43.setVisibility(View.VISIBLE);
                                     d44.setVisibility(View.VISIBLE);
                                     d45.setVisibility(View.VISIBLE);

                                     d42S.setVisibility(View.GONE);
                                     d43S.setVisibility(View.GONE);

                                     d42.setAlpha((float) 1);
                                     d43.setAlpha((float) 1);
                                     d44.setAlpha((float) 1);
                                     d45.setAlpha((float) 1);
                                     d41.setAlpha((float) 1);
                                     d41.setEnabled(true);
                                     d42.setEnabled(true);
                                     d43.setEnabled(true);
                                     d44.setEnabled(true);
                                     d43S.setEnabled(false);
                                     d42S.setEnabled(false);
                                     d45.setEnabled(true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        d42.setElevation(3);
                                        d44.setElevation(3);
                                    }

                                    Log.e("bool ", "secondo");


                                } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                                    final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                                    puls.setDuration(200);
                                    d42.startAnimation(puls);
                                    d43.startAnimation(puls);
                                     d44.startAnimation(puls);
                                     d42.setVisibility(View.VISIBLE);
                                     d43.setVisibility(View.VISIBLE);
                                     d44.setVisibility(View.VISIBLE);

                                     d42S.setVisibility(View.GONE);
                                     d43S.setVisibility(View.GONE);
                                    d41.setAlpha((float) 0);
                                    d45.setAlpha((float) 0);
                                     d42.setAlpha((float) 1);
                                     d43.setAlpha((float) 1);
                                     d44.setAlpha((float) 1);
                                     d41.setEnabled(false);
                                     d42.setEnabled(true);
                                     d43.setEnabled(true);
                                     d44.setEnabled(true);
                                     d43S.setEnabled(false);
                                     d42S.setEnabled(false);
                                     d45.setEnabled(false);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        d42.setElevation(2);
                                        d44.setElevation(2);
                                    }

                                    Log.e("bool ", "terzo");


                                } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                    final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                                    puls.setDuration(200);
                                    d42.startAnimation(puls);
                                     d44.startAnimation(puls);
                                     d42.setVisibility(View.VISIBLE);
                                     d44.setVisibility(View.VISIBLE);
                                     d42S.setVisibility(View.GONE);
                                     d43S.setVisibility(View.GONE);
                                    d41.setAlpha((float) 0);
                                    d45.setAlpha((float) 0);
                                     d42.setAlpha((float) 1);
                                     d43.setAlpha((float) 0);
                                     d44.setAlpha((float) 1);
                                     d41.setEnabled(false);
                                     d42.setEnabled(true);
                                     d43.setEnabled(false);
                                     d44.setEnabled(true);
                                     d43S.setEnabled(false);
                                     d42S.setEnabled(false);
                                     d45.setEnabled(false);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    {

                                    }

                                    Log.e("bool ", "quarto");


                                } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                                    final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                                    puls.setDuration(200);
                                    d43.startAnimation(puls);
                                    d43.setVisibility(View.VISIBLE);
                                     d42S.setVisibility(View.GONE);
                                     d43S.setVisibility(View.GONE);
                                    d41.setAlpha((float) 0);
                                    d45.setAlpha((float) 0);
                                     d42.setAlpha((float) 0);
                                     d43.setAlpha((float) 1);
                                     d44.setAlpha((float) 0);
                                     d41.setEnabled(false);
                                     d42.setEnabled(false);
                                     d43.setEnabled(true);
                                     d44.setEnabled(false);
                                     d43S.setEnabled(false);
                                     d42S.setEnabled(false);
                                     d45.setEnabled(false);

                                    Log.e("bool ", "quinto");


                                }


                                // Applies the on flags to whichever button stands for each
                                // position in the current layout. Position 1 is d41 with five or
                                // four positions, d42 with three or two, and d43 with one.
                                // Position 2 is d42, d42S, d43 or d44 for five, four, three or two
                                // positions. Position 3 is d43, d43S or d44 for five, four or
                                // three. Position 4 is d44 with five and d45 with four.
                                // recListener uses the same table.
                                if (d1boolacceso == true) {

                                    if (d41bool && d42bool && d43bool && d44bool && d45bool) {
                                        d41.setBackgroundResource(R.mipmap.sedacc);

                                    } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                                        d41.setBackgroundResource(R.mipmap.sedacc);


                                    } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                                        d42.setBackgroundResource(R.mipmap.sedacc);


                                    } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                        d42.setBackgroundResource(R.mipmap.sedacc);

                                    } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                                        d43.setBackgroundResource(R.mipmap.sedacc);


                                    }
                                }

                                if (d2boolacceso == true) {
                                    if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                        d42.setBackgroundResource(R.mipmap.sedacc);




                                    } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                                        d42S.setBackgroundResource(R.mipmap.sedacc);

                                    } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                                        d43.setBackgroundResource(R.mipmap.sedacc);

                                    } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {
                                        d44.setBackgroundResource(R.mipmap.sedacc);

                                    }
                                }

                                if (d3boolacceso == true) {

                                    if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                        d43.setBackgroundResource(R.mipmap.sedacc);




                                    } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                                        d43S.setBackgroundResource(R.mipmap.sedacc);

                                    } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                                        d44.setBackgroundResource(R.mipmap.sedacc);

                                    }
                                }


                                if (d4boolacceso == true) {

                                    if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                        d44.setBackgroundResource(R.mipmap.sedacc);




                                    } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                                        d45.setBackgroundResource(R.mipmap.sedacc);

                                    }
                                }


                                // Position 5 needs no pattern test; d45 gets sedacc whenever
                                // d5boolacceso is set.
                                if (d5boolacceso == true) {
                                    d45.setBackgroundResource(R.mipmap.sedacc);
                                }

                                // Startup is complete: connect becomes usable as the disconnect
                                // control, the spinner disappears, and the light, audio and aux
                                // buttons accept taps.
                                connect.setEnabled(true);
                                connect.setAlpha((float) 1);
                                spinner.setVisibility(View.GONE);
                                lucedx.setEnabled(true);
                                lucesx.setEnabled(true);
                                blt.setEnabled(true);
                                aux.setEnabled(true);


                                // From here on, recListener also updates button backgrounds in the
                                // string framing, not only the flags.
                                finito=true;
                            }
                        });
                    }

                }
            }, 300);
    }
     else
        {
            // Raw framing: there are no paced steps. This fixed seven-byte request is sent once,
            // and the next frames are handled by the primoAvvio branch of recListener, which
            // builds the layout.
            bluetoothHandler.sendData(new byte[]{0,0,0,1,1,0,0});
        }
        }





    //Invio i dati alla scheda e proseguo con la sequenza iniziale
    private void inviaAction(String Data) {
        // Frames Data as a zero start byte followed by its bytes in the platform default charset,
        // then sends it. It then advances the startup chain through inviaAction1; "AB", for
        // example, becomes {0, 65, 66}. Any exception is printed and the chain stops at that step.
        try {
            byte[] data = Data.getBytes();
            byte startCode = 0;
            byte[] newData = new byte[data.length + 1];
            newData[0] = startCode;
            for (int i = 1; i < data.length + 1; i++) {
                newData[i] = data[i - 1];
            }
           bluetoothHandler.sendData(newData);
            inviaAction1();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    //Funzione che reindirizza le mie azioni alla scheda
    public void inviaGenerale(String Data) {

        // Uses the same framing as inviaAction: a zero start byte, then the string's bytes. There
        // is no follow-up step and no catch, so a failure in sendData propagates to the touch
        // handler or dialog that called it.
        byte[] data = Data.getBytes();
        byte startCode = 0;
        byte[] newData = new byte[data.length + 1];
        newData[0] = startCode;
        for (int i = 1; i < data.length + 1; i++) {
            newData[i] = data[i - 1];
        }
        bluetoothHandler.sendData(newData);

    }




    // Checks fine location permission on every resume; on Android 6 through 11, LE scan results
    // need a location permission.
    @Override
    protected void onResume() {
        super.onResume();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {

        }
        else
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // The request is made only when shouldShowRequestPermissionRationale is false,
                // which is the first time or after "don't ask again". In the "don't ask again"
                // case the system denies at once, and onRequestPermissionsResult turns that into
                // an exit. After a plain denial the flag is true, so no request is made at all.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMPOS);
                }
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A denied or cancelled request, where grantResults is empty, ends the process three
        // seconds later. A grant needs no further action here.
        switch (requestCode)
        {
            case PERMPOS:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {


                        new CountDownTimer(3000, 100) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                finish();
                                System.exit(0);
                            }
                        }.start();
                }
                return;
            }

        }
    }

    // Every onDestroy, whatever its cause, also ends the process with System.exit after finish.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        System.exit(0);
    }





    //Ricevo i dati dal dispositivo
    private Protocol.OnReceivedRightDataListener recListener = new Protocol.OnReceivedRightDataListener() {

        // Protocol calls this with each received frame. The string framing compares the whole
        // decoded frame with fixed literals, while the raw framing reads single bytes at fixed
        // indexes. The only return statement returns 0.
        @Override
        public int onReceivedData(byte[] data) {


            // The frame is decoded as a whole with the platform charset, so a literal below
            // matches only when every byte agrees; a split or padded frame matches none of them.
            String m = new String(data);
            Log.d("ricevuto = ", m);
            for (int i=0; i < data.length ; i++)
            {
                Log.i("Ricevuto ----> ",String.valueOf(data[i]));
            }



            // In the string framing the blocks below are separate ifs, not an else-if chain. Every
            // block whose literal equals m runs in source order, and a later block overrides flags
            // set by an earlier one.
            if (nuovoDivaniLiving==false)
            {

                // Position 1 reported as off: its presence and on flags are updated. The button
                // background changes only once finito is set; before that, the layout step applies
                // the flags.
                if(m.equals(""))
                {
                    d41bool = true;
                    d1boolacceso = false;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {
                            d41.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d41.setBackgroundResource(R.mipmap.sed);


                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sed);


                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                            d43.setBackgroundResource(R.mipmap.sed);
                        }

                    }


                    Log.e("primo ", "primo ok");


                }




                // Position 1 reported as on. It uses the same mapping table as the layout step,
                // with sedacc in place of sed.
                if(m.equals(""))
                {
                    d41bool = true;
                    d1boolacceso = true;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {
                            d41.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d41.setBackgroundResource(R.mipmap.sedacc);


                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sedacc);


                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                            d43.setBackgroundResource(R.mipmap.sedacc);

                        }
                    }



                }




                // Position 2 reported as off. The mapped button is d42, d42S, d43 or d44 for five,
                // four, three or two positions.
                if(m.equals(""))
                {
                    d42bool = true;
                    d2boolacceso = false;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d42.setBackgroundResource(R.mipmap.sed);
                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                            d42S.setBackgroundResource(R.mipmap.sed);
                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d43.setBackgroundResource(R.mipmap.sed);
                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sed);
                        }
                    }




                    Log.e("secondo ", "secondo ok");
                }




                // Position 2 reported as on, using the same mapping with sedacc.
                if(m.equals(""))
                {
                    d42bool = true;
                    d2boolacceso = true;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d42.setBackgroundResource(R.mipmap.sedacc);
                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                            d42S.setBackgroundResource(R.mipmap.sedacc);
                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d43.setBackgroundResource(R.mipmap.sedacc);
                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sedacc);
                        }
                    }




                }



                // Position 3 reported as off. It maps to d43, d43S or d44; with fewer than three
                // positions, no button changes.
                if(m.equals(""))
                {
                    d43bool = true;
                    d3boolacceso = false;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d43.setBackgroundResource(R.mipmap.sed);
                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                            d43S.setBackgroundResource(R.mipmap.sed);
                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sed);
                        }
                    }

                        Log.e("terzo ", "terzo ok");
                    }



                // Position 3 reported as on, using the same three-way mapping.
                if(m.equals(""))
                {
                    d43bool = true;
                    d3boolacceso = true;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d43.setBackgroundResource(R.mipmap.sedacc);
                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d43S.setBackgroundResource(R.mipmap.sedacc);
                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sedacc);
                        }
                    }

                }


                // Position 4 reported as off. The button is d44 with five positions and d45 with
                // four.
                if(m.equals(""))
                {
                    d44bool = true;
                    d4boolacceso = false;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d44.setBackgroundResource(R.mipmap.sed);
                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d45.setBackgroundResource(R.mipmap.sed);

                        }
                    }


                    Log.e("quarto ", "quarto ok");
                }


                // Position 4 reported as on, using the same two-way mapping.
                if(m.equals(""))
                {
                    d44bool = true;
                    d4boolacceso = true;

                    if (finito) {
                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d44.setBackgroundResource(R.mipmap.sedacc);
                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d45.setBackgroundResource(R.mipmap.sedacc);

                        }
                    }


                }



                // Audio reported as off. bltbool false blocks every d4 button until an "on" status
                // arrives.
                if(m.equals(""))
                {


                    blt.setBackgroundResource(R.mipmap.blt1);
                    bltbool = false;

                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(750);

                }






                // Audio reported as on. bltbool true lets the d4 handlers send again.
                if(m.equals(""))
                {

                    blt.setBackgroundResource(R.mipmap.blt_on1);
                    bltbool = true;

                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(750);

                }
                // The aux and both light states change only the button backgrounds; no flag
                // records them.
                if(m.equals(""))
                {
                    aux.setBackgroundResource(R.mipmap.aux);
                }

                if(m.equals(""))
                {
                    aux.setBackgroundResource(R.mipmap.aux_on);
                }

                if(m.equals(""))
                {
                    lucesx.setBackgroundResource(R.mipmap.lamp1);
                }

                if(m.equals(""))
                {
                    lucesx.setBackgroundResource(R.mipmap.lamp_on1);
                }
                if(m.equals(""))
                {
                    lucedx.setBackgroundResource(R.mipmap.lamp1);
                }

                if(m.equals(""))
                {
                    lucedx.setBackgroundResource(R.mipmap.lamp_on1);
                }


                if(m.equals(""))
                {
                    intConn=1;

                }


                // Position 5 reported as off: d45 is updated immediately, without waiting for
                // finito and without a pattern test.
                if(m.equals(""))
                {

                    d45bool = true;
                    d5boolacceso = false;
                    d45.setBackgroundResource(R.mipmap.sed);
                    Log.e("quinto ", "quinto ok");
                }


                // Position 5 reported as on: presence, on flag and background are all set
                // immediately.
                if(m.equals(""))
                {

                    d45bool = true;
                    d5boolacceso = true;

                    d45.setBackgroundResource(R.mipmap.sedacc);




                }

            }
            else
            {

                // Raw framing: the first accepted frame builds the layout, and later frames update
                // the states.
                if(data!=null)
                {
                if(primoAvvio)
                {


                    // Only a frame with 49 at index 3 is accepted as the first status. Any other
                    // frame is ignored and primoAvvio stays true, so the next frame is tried.
                    // Indexes 3 to 8 are read, so the frame has to be at least 9 bytes long.
                    if ((data[3] == 49) || (data[3] == 49))
                    {

                        // Bytes 4 to 8 give the presence of positions 1 to 5: 48 means absent and
                        // any other value means present. For example, 49, 49, 49, 48, 48 at
                        // indexes 4 to 8 gives true, true, true, false, false, the three-position
                        // layout.
                        if (data[4] == 48) {

                            d41bool = false;
                        } else {

                            d41bool = true;

                        }

                        if (data[5] == 48) {

                            d42bool = false;
                        } else {

                            d42bool = true;


                        }

                        if (data[6] == 48) {

                            d43bool = false;
                        } else {

                            d43bool = true;
                        }


                        if (data[7] == 48) {

                            d44bool = false;
                        } else {

                            d44bool = true;
                        }


                        if (data[8] == 48) {

                            d45bool = false;
                        } else {

                            d45bool = true;
                        }

                        Log.d("","");

                        // Same layout branches as step 10 of inviaAction1, but run directly inside
                        // the listener. The three-position case here uses elevation 10 instead of
                        // 2.
                        if (d41bool==false && d42bool==false && d43bool==false && d44bool==false && d45bool==false) {

                            d41bool = true;
                            d42bool = true;
                            d43bool = true;
                            d44bool = true;

                            Log.e("", "");

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                            final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                            puls.setDuration(200);
                            d42S.startAnimation(puls);
                            d43S.startAnimation(puls);
                            d45.startAnimation(puls);
                            d41.startAnimation(puls);
                            d41.setVisibility(View.VISIBLE);
                            d45.setVisibility(View.VISIBLE);
                            d42S.setVisibility(View.VISIBLE);
                            d43S.setVisibility(View.VISIBLE);
                            d42S.setVisibility(View.VISIBLE);
                            d43S.setVisibility(View.VISIBLE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                d42S.setElevation(2);
                                d43S.setElevation(2);
                            }

                            d42.setVisibility(View.GONE);
                            d43.setVisibility(View.GONE);
                            d44.setVisibility(View.GONE);

                            d42S.setAlpha((float) 1);
                            d43S.setAlpha((float) 1);
                            d42.setAlpha((float) 0);
                            d43.setAlpha((float) 0);
                            d44.setAlpha((float) 0);
                            d45.setAlpha((float) 1);
                            d41.setAlpha((float) 1);
                            d41.setEnabled(true);
                            d42.setEnabled(false);
                            d43.setEnabled(false);
                            d44.setEnabled(false);
                            d45.setEnabled(true);
                            d43S.setEnabled(true);
                            d42S.setEnabled(true);

                            Log.e("bool ", "primo");



                        } else if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                            puls.setDuration(200);
                            d41.startAnimation(puls);
                            d42.startAnimation(puls);
                            d45.startAnimation(puls);

                            d43.startAnimation(puls);
                            d44.startAnimation(puls);

                            d41.setVisibility(View.VISIBLE);
                            d42.setVisibility(View.VISIBLE);
                            d43.setVisibility(View.VISIBLE);
                            d44.setVisibility(View.VISIBLE);
                            d45.setVisibility(View.VISIBLE);

                            d42S.setVisibility(View.GONE);
                            d43S.setVisibility(View.GONE);

                            d42.setAlpha((float) 1);
                            d43.setAlpha((float) 1);
                            d44.setAlpha((float) 1);
                            d45.setAlpha((float) 1);
                            d41.setAlpha((float) 1);
                            d41.setEnabled(true);
                            d42.setEnabled(true);
                            d43.setEnabled(true);
                            d44.setEnabled(true);
                            d43S.setEnabled(false);
                            d42S.setEnabled(false);
                            d45.setEnabled(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                d42.setElevation(3);
                                d44.setElevation(3);
                            }

                            Log.e("bool ", "secondo");


                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                            final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                            puls.setDuration(200);
                            d42.startAnimation(puls);
                            d43.startAnimation(puls);
                            d44.startAnimation(puls);
                            d42.setVisibility(View.VISIBLE);
                            d43.setVisibility(View.VISIBLE);
                            d44.setVisibility(View.VISIBLE);

                            d42S.setVisibility(View.GONE);
                            d43S.setVisibility(View.GONE);
                            d41.setAlpha((float) 0);
                            d45.setAlpha((float) 0);
                            d42.setAlpha((float) 1);
                            d43.setAlpha((float) 1);
                            d44.setAlpha((float) 1);
                            d41.setEnabled(false);
                            d42.setEnabled(true);
                            d43.setEnabled(true);
                            d44.setEnabled(true);
                            d43S.setEnabled(false);
                            d42S.setEnabled(false);
                            d45.setEnabled(false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                d42.setElevation(10);
                                d44.setElevation(10);
                            }

                            Log.e("bool ", "terzo");


                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                            final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                            puls.setDuration(200);
                            d42.startAnimation(puls);
                            d44.startAnimation(puls);
                            d42.setVisibility(View.VISIBLE);
                            d44.setVisibility(View.VISIBLE);
                            d42S.setVisibility(View.GONE);
                            d43S.setVisibility(View.GONE);
                            d41.setAlpha((float) 0);
                            d45.setAlpha((float) 0);
                            d42.setAlpha((float) 1);
                            d43.setAlpha((float) 0);
                            d44.setAlpha((float) 1);
                            d41.setEnabled(false);
                            d42.setEnabled(true);
                            d43.setEnabled(false);
                            d44.setEnabled(true);
                            d43S.setEnabled(false);
                            d42S.setEnabled(false);
                            d45.setEnabled(false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {

                            }

                            Log.e("bool ", "quarto");


                        } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                            final AlphaAnimation puls = new AlphaAnimation((float) 0, (float) 1);
                            puls.setDuration(200);
                            d43.startAnimation(puls);
                            d43.setVisibility(View.VISIBLE);
                            d42S.setVisibility(View.GONE);
                            d43S.setVisibility(View.GONE);
                            d41.setAlpha((float) 0);
                            d45.setAlpha((float) 0);
                            d42.setAlpha((float) 0);
                            d43.setAlpha((float) 1);
                            d44.setAlpha((float) 0);
                            d41.setEnabled(false);
                            d42.setEnabled(false);
                            d43.setEnabled(true);
                            d44.setEnabled(false);
                            d43S.setEnabled(false);
                            d42S.setEnabled(false);
                            d45.setEnabled(false);

                            Log.e("bool ", "quinto");


                        }

                        // Applies the on flags through the same mapping table as the layout step
                        // in inviaAction1.
                        if (d1boolacceso == true) {

                            if (d41bool && d42bool && d43bool && d44bool && d45bool) {
                                d41.setBackgroundResource(R.mipmap.sedacc);

                            } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                                d41.setBackgroundResource(R.mipmap.sedacc);


                            } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                                d42.setBackgroundResource(R.mipmap.sedacc);


                            } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                                d42.setBackgroundResource(R.mipmap.sedacc);

                            } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                                d43.setBackgroundResource(R.mipmap.sedacc);

                            }
                        }

                        if (d2boolacceso == true) {
                            if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                d42.setBackgroundResource(R.mipmap.sedacc);




                            } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                                d42S.setBackgroundResource(R.mipmap.sedacc);

                            } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                                d43.setBackgroundResource(R.mipmap.sedacc);

                            } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {
                                d44.setBackgroundResource(R.mipmap.sedacc);

                            }
                        }

                        if (d3boolacceso == true) {

                            if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                d43.setBackgroundResource(R.mipmap.sedacc);




                            } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                                d43S.setBackgroundResource(R.mipmap.sedacc);

                            } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                                d44.setBackgroundResource(R.mipmap.sedacc);

                            }
                        }


                        if (d4boolacceso == true) {

                            if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                                d44.setBackgroundResource(R.mipmap.sedacc);




                            } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                                d45.setBackgroundResource(R.mipmap.sedacc);

                            }


                        }


                        if (d5boolacceso == true) {
                            d45.setBackgroundResource(R.mipmap.sedacc);
                        }




                        // Enables the controls and hides the startup spinner. finito is not set
                        // here, because only the string framing reads it.
                        connect.setEnabled(true);
                        connect.setAlpha((float) 1);
                        spinner.setVisibility(View.GONE);
                        lucedx.setEnabled(true);
                        lucesx.setEnabled(true);
                        blt.setEnabled(true);
                        aux.setEnabled(true);


                        // Cleared before the next request goes out, so its answer and every later
                        // frame reach the update branch.
                        primoAvvio=false;

                        // Sends the same seven-byte request as the raw branch of inviaAction1,
                        // right after the layout is built.
                        bluetoothHandler.sendData(new byte[]{0,0,0,1,1,0,0});




                    }

                }
                else
                {

                    // Update frame: indexes 4 to 13 are read, so it must hold at least 14 bytes.
                    // At indexes 4 to 7, a value of 50 means on (sedacc) and any other value means
                    // off (sed). Each is applied to the button that the mapping table picks for
                    // the current presence pattern.
                    if (data[4] == 50) {
                        d1boolacceso = true;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {
                            d41.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d41.setBackgroundResource(R.mipmap.sedacc);


                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sedacc);


                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                            d43.setBackgroundResource(R.mipmap.sedacc);

                        }

                    } else {
                        d1boolacceso = false;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {
                            d41.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d41.setBackgroundResource(R.mipmap.sed);


                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sed);


                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {

                            d42.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && !d42bool && !d43bool && !d44bool && !d45bool) {

                            d43.setBackgroundResource(R.mipmap.sed);
                        }
                    }


                    if (data[5] == 50) {
                        d2boolacceso = true;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d42.setBackgroundResource(R.mipmap.sedacc);




                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                            d42S.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d43.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sedacc);

                        }

                    } else {
                        d2boolacceso = false;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d42.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {
                            d42S.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d43.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && !d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sed);

                        }




                    }






                    if (data[6] == 50) {
                        d3boolacceso = true;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d43.setBackgroundResource(R.mipmap.sedacc);




                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d43S.setBackgroundResource(R.mipmap.sedacc);

                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {
                            d44.setBackgroundResource(R.mipmap.sedacc);

                        }

                    } else {
                        d3boolacceso = false;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d43.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d43S.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && !d44bool && !d45bool) {

                            d44.setBackgroundResource(R.mipmap.sed);

                        }

                    }



                    if (data[7] == 50) {

                        Log.d("okok", "okok");
                        d4boolacceso = true;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d44.setBackgroundResource(R.mipmap.sedacc);




                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d45.setBackgroundResource(R.mipmap.sedacc);
                            Log.d("okok2", "okok2");

                        }

                    } else {
                        d4boolacceso = false;

                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d44.setBackgroundResource(R.mipmap.sed);

                        } else if (d41bool && d42bool && d43bool && d44bool && !d45bool) {

                            d45.setBackgroundResource(R.mipmap.sed);

                        }


                    }


                    // Position 5 behaves differently: 50 also sets d45bool, without rebuilding the
                    // layout. Any other value clears the on flag and resets the background only
                    // when all five positions are present, so with four positions d45 keeps
                    // position 4's background.
                    if (data[8] == 50) {

                        d45bool = true;
                        d5boolacceso = true;

                        d45.setBackgroundResource(R.mipmap.sedacc);



                    } else {


                        if (d41bool && d42bool && d43bool && d44bool && d45bool) {

                            d5boolacceso = false;

                            d45.setBackgroundResource(R.mipmap.sed);

                        }

                    }


                    // Index 9 drives the audio background and bltbool, which gates the d4 buttons.
                    // Indexes 10 to 12 set the aux and light backgrounds, and a value of 50 at
                    // index 13 sets intConn.
                    if (data[9] == 50) {

                        blt.setBackgroundResource(R.mipmap.blt_on1);
                        bltbool = true;



                    } else {
                        blt.setBackgroundResource(R.mipmap.blt1);
                        bltbool = false;

                    }

                    if (data[10] == 50) {
                        aux.setBackgroundResource(R.mipmap.aux_on);
                    } else {
                        aux.setBackgroundResource(R.mipmap.aux);
                    }

                    if (data[11] == 50) {
                        lucesx.setBackgroundResource(R.mipmap.lamp_on1);
                    } else {
                        lucesx.setBackgroundResource(R.mipmap.lamp1);
                    }

                    if (data[12] == 50) {
                        lucedx.setBackgroundResource(R.mipmap.lamp_on1);
                    } else {
                        lucedx.setBackgroundResource(R.mipmap.lamp1);
                    }
                    if (data[13] == 50) {
                        intConn = 1;
                    }


                }
            }



        }




            return 0;
        }
    };








    // Grows the connect button to 110 % over 500 ms, scaled from its top-left corner, because this
    // ScaleAnimation constructor uses a (0, 0) pivot. After 500 ms it hands over to animazione1,
    // which shrinks the button back and calls this method again. mDeviceAddress is checked before
    // each half, so once a device is chosen the running half finishes and no further half is
    // scheduled.
    public void animazionevoid()
    {

        if(mDeviceAddress==null) {
            Animation puls = new ScaleAnimation(
                    1, 1.1f, // Start and end values for the X axis scaling
                    1, 1.1f); // Start and end values for the Y axis scaling
            puls.setDuration(500);


            connect.startAnimation(puls);
        }

        new CountDownTimer(500, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                if(mDeviceAddress==null) {
                    animazione1();
                }

            }

        }.start();
    }




    // Second half of the pulse, from 1.1 back to 1. Neither half keeps its end state, so between
    // halves the view is drawn at its normal size before the next animation starts.
    public void animazione1()
    {


        if(mDeviceAddress==null) {
            Animation puls = new ScaleAnimation(
                    1.1f, 1f, // Start and end values for the X axis scaling
                    1.1f, 1f); // Start and end values for the Y axis scaling
            puls.setDuration(500);


            connect.startAnimation(puls);
        }

        new CountDownTimer(500, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                if(mDeviceAddress==null) {
                    animazionevoid();
                }

            }

        }.start();
    }





}
