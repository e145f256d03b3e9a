/*
 * Runs a background service that, on its own handler thread, reads the device's mobile and total
 * traffic counters every five seconds and saves them to shared preferences. Once a minute it
 * refreshes widgets, records battery data when the device is not charging, and checks data use,
 * battery level and battery temperature against thresholds. It posts a notification the first time
 * a threshold is crossed. onCreate starts the thread and sets the running flag, each start queues
 * one message that runs the loop, and onDestroy clears the flag to end it. If the loop fails, the
 * service stops and writes the stack trace to a file in the public Downloads directory.
 */
package com.zenbevan.app.grinis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ServiceGrini extends Service {
	
		private Looper mServiceLooper;
		private ServiceHandler mServiceHandler;

		@Override
		public void onCreate() {
	
			// A background-priority thread whose looper runs ServiceHandler, so the blocking loop
			// in handleMessage never holds up the main thread.
			HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			
			// Get the HandlerThread's Looper and use it for our Handler
			mServiceLooper = thread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper);
			// Must be true before the first start message is handled, or the loop exits at once
			// and the service stops.
			dentro = true;
			
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			
			// For each start request, send a message to start a job and deliver the
			// start ID so we know which request we're stopping when we finish the job
		
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			mServiceHandler.sendMessage(msg);
			
			my_intent = intent;
			
			// With START_STICKY, if the system kills the process it recreates the service and
			// calls onStartCommand again, possibly with a null intent, which queues a fresh
			// message and restarts the loop.
			return Service.START_STICKY;
		
		}
		
		Intent my_intent;
		
		@Override
		public IBinder onBind(Intent intent) {
		
			// We don't provide binding, so return null
			return null;
			
		}
		
		/**
		 * Written on the main thread in onCreate and onDestroy but read by the handler thread, so
		 * volatile is needed for the loop to see the false write and end.
		 */
		volatile boolean dentro;
		
		@Override
		public void onDestroy() {
		
			Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();	
			dentro = false;
			// The running loop sees the cleared flag only after its current five-second wait and
			// any minute check, so it can keep running a few seconds after this.
			mServiceLooper.quit();
		
		}

		private final class ServiceHandler extends Handler {

			public ServiceHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				
				try {

					// Local, unlike the other alert flags, so it starts false on every handled
					// message and is never saved.
					Boolean f_alerta_temp = false;
					
					// Starting from now, the first minute check runs after about twelve
					// five-second waits.
					long battTime = System.currentTimeMillis();
					int notif_id;
					
					// Runs until onDestroy clears dentro, and it blocks this handler thread. A
					// later start's message waits in the queue until this loop exits, so only one
					// loop runs at a time; onDestroy's quit drops the messages still waiting.
					while (dentro) {
							
						long mobDataRX = TrafficStats.getMobileRxBytes();
						long mobDataTX = TrafficStats.getMobileTxBytes();			
						long totDataRX = TrafficStats.getTotalRxBytes();
						long totDataTX = TrafficStats.getTotalTxBytes();

						// Nothing is saved when the sum is zero or negative, which includes the
						// negative value TrafficStats reports when counters are unsupported, so
						// the last stored values stay.
						if ((mobDataRX + mobDataTX) > 0) {

							// guardamos en shared prefs
							
							SharedPreferences settings = ServiceGrini.this.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong(Util.MOBDATARX, mobDataRX);
							editor.putLong(Util.MOBDATATX, mobDataTX);
							
							editor.putLong(Util.TOTALDATARX, totDataRX);
							editor.putLong(Util.TOTALDATATX, totDataTX);
							editor.commit();
						
						}
						
						// espera de 5 segundos entre lecturas
						long endTime = System.currentTimeMillis() + 5000;
						
						// wait can return early, so the loop recomputes the time left on each
						// pass; if it returns after 2 s, it waits about 3 s more.
						while (System.currentTimeMillis() < endTime) {
						   // wait must be called while holding this object's monitor, or it throws
						   // IllegalMonitorStateException.
						   synchronized (this) {
						      try {
						    	 this.wait(endTime - System.currentTimeMillis());
						      } catch (Exception e) {}
						   }
						}
						
						// comprobaciones de alertas una vez por minuto
						if (System.currentTimeMillis() >= (battTime + 60000)) {
							
							Util.actualiza_widgets(getBaseContext());
							
							if (!Util.cargando_bateria(getBaseContext())) {
								// Called only while Util.cargando_bateria reports not charging.
								SaveData.SalvaBateria(getBaseContext(),0);
							}
							
							// Reset after the widget and battery steps, so the next check comes a
							// minute after this point.
							battTime = System.currentTimeMillis();
							
							SharedPreferences settings = getBaseContext().getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
		
							Boolean alerta_datos1 = settings.getBoolean(Util.ALERTA_DATOS1, false);
							Boolean alerta_datos2 = settings.getBoolean(Util.ALERTA_DATOS2, false);
							Boolean alerta_bateria = settings.getBoolean(Util.ALERTA_BATERIA, false);
							
							// Saved at the end of each check, so a triggered alert stays quiet
							// across passes and service restarts until its condition clears.
							Boolean f_alerta_maxdatos = settings.getBoolean(Util.FLAG_ALERTA_MAXDATOS, false);
							Boolean f_alerta_datos2 = settings.getBoolean(Util.FLAG_ALERTA_DATOS2, false);
							Boolean f_alerta_datos1 = settings.getBoolean(Util.FLAG_ALERTA_DATOS1, false);
							Boolean f_alerta_bateria = settings.getBoolean(Util.FLAG_ALERTA_BATERIA, false);
		
							long total = Util.consumo_total_datos_periodo(getBaseContext());
							String [] s_total = Util.parseBytes(total);
		
							long datos_alerta_datos2 = settings.getLong(Util.DATOS_ALERTA_DATOS2, 0);
							long datos_alerta_datos1 = settings.getLong(Util.DATOS_ALERTA_DATOS1, 0);
		
							long max_datos = settings.getLong(Util.MAXDATA, 0);
							String[] s_max = Util.parseBytes(max_datos);
							
							// A max of 0, the default, turns this alert off and clears its flag.
							// With max 1000 and total 1200, notification 4 is posted once and not
							// again until total falls below 1000.
							if (max_datos > 0 && (max_datos <= total)) {
								
								if (!f_alerta_maxdatos) {
							
									notif_id = 4;
									notificacion(notif_id,getString(R.string.alerta_consumo_datos),getString(R.string.superado_consumo_maximo)
									+ " " + s_total[0] + s_total[1] + "/" + s_max[0] + s_max[1],DataSection.class);
									
									f_alerta_maxdatos = true;
									
									}
								
								}
							
							else {
								
								f_alerta_maxdatos = false;
								
								}
		
							if (alerta_datos2) {
								
								if (datos_alerta_datos2 <= total) {
									
									// Suppressed while the max alert is active, and the datos1
									// check below also defers to datos2, so only the most severe
									// data alert is posted. The text shows total against max, not
									// against this threshold.
									if (!f_alerta_datos2 && !f_alerta_maxdatos) {
									
										notif_id = 2;
										notificacion(notif_id,getString(R.string.alerta_consumo_datos),
										getString(R.string.datos_consumidos) + " " + s_total[0] + s_total[1] + "/" + s_max[0] + s_max[1],
										DataSection.class);
										
										f_alerta_datos2 = true;
										
										}
									
									}
								else f_alerta_datos2 = false;
								
								}
							
							if (alerta_datos1) {
								
								if (datos_alerta_datos1 <= total) {
									
									if (!f_alerta_datos1 && !f_alerta_datos2 && !f_alerta_maxdatos) {
									
										notif_id = 1;
										notificacion(notif_id,getString(R.string.alerta_consumo_datos),
										getString(R.string.datos_consumidos) + " " + s_total[0] + s_total[1] + "/" + s_max[0] + s_max[1],
										DataSection.class);
										
										f_alerta_datos1 = true;
										
										}
								
									}
								else f_alerta_datos1 = false;
								
								}
								
							if (alerta_bateria) {
		
								int nivel_bateria = Util.nivel_bateria(getBaseContext());
								int carga = settings.getInt(Util.CARGA_ALERTA_BATERIA,15);
								
								// With the default of 15, the alert fires at 16% or lower.
								if (nivel_bateria <= (carga+1)) {
									
									if (!f_alerta_bateria) {
									
										notif_id = 3;
										notificacion(notif_id,getString(R.string.alerta_nivel_bateria),
										getString(R.string.nivel_bateria_bajo) + " " + nivel_bateria + "%",BatterySection.class);
										
										f_alerta_bateria = true;
										
										}
									}
								else f_alerta_bateria = false;
									
								}
							
							int t = Util.temperatura_bateria(getBaseContext());
							int temperatura_maxima_alerta = 40;
							
							// A reading of 41 triggers it, but 40 does not.
							if (t > temperatura_maxima_alerta) {
								if (!f_alerta_temp) {
									
									// Shares id 3 with the battery-level alert, so each replaces
									// the other's notification if it is still shown.
									notif_id = 3;
									notificacion(notif_id,getString(R.string.alerta_temperatura),
									getString(R.string.temperatura_alta) + " " + t + "ºC",BatterySection.class);
									
									f_alerta_temp = true;
									
									}
								}
							else f_alerta_temp = false;
							
							// The temperature flag is not saved here, since it is kept only in the
							// local variable.
							SharedPreferences.Editor editor = settings.edit();
							
							editor.putBoolean(Util.FLAG_ALERTA_MAXDATOS, f_alerta_maxdatos);
							editor.putBoolean(Util.FLAG_ALERTA_DATOS2, f_alerta_datos2);
							editor.putBoolean(Util.FLAG_ALERTA_DATOS1, f_alerta_datos1);
							editor.putBoolean(Util.FLAG_ALERTA_BATERIA, f_alerta_bateria);
							editor.commit();
							
						}
									
					}
					
					// stopSelf with a start ID stops the service only if no later start request
					// has arrived.
					stopSelf(msg.arg1);
					
					}
				catch (Exception e) {
				
					e.printStackTrace();
					
					// Stop the service using the startId, so that we don't stop
					// the service in the middle of handling another job
					
					stopSelf(msg.arg1);
					
					String texto = getStackTrace(e);
					// Second-level timestamp, so two crashes in the same second write to the same
					// file and the second replaces the first.
					SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
					Calendar c = Calendar.getInstance();
					String fecha= df.format(c.getTime());
					
					File file = new File(Environment.getExternalStoragePublicDirectory(
					        Environment.DIRECTORY_DOWNLOADS), "GriniCrash_Service_-" + fecha + ".txt");
					
					OutputStream fo;
					
					try {
						fo = new FileOutputStream(file);
						// getBytes uses the platform default charset, and if write throws, close
						// is skipped.
						fo.write(texto.getBytes());
						fo.close();
						}
					
					catch (FileNotFoundException e1) {
						e1.printStackTrace();
						}
					
					catch (IOException e1) {
						e1.printStackTrace();
						}
							
				 }
				
				}
		
			}
		
		/**
		 * Prints the throwable, including its cause chain, into an in-memory writer and returns
		 * that text.
		 */
		public static String getStackTrace(final Throwable throwable) {
				
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw, true);
			throwable.printStackTrace(pw);
			return sw.getBuffer().toString();
		
			}	
		/**
		 * Posting again with the same id replaces the earlier notification with that id. clase is
		 * both the activity that opens on tap and the source of the parent back stack.
		 */
		void notificacion(int id,String titulo, String texto, Class clase) {
			
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(getBaseContext())
				    	.setTicker(titulo)
				        .setSmallIcon(R.drawable.logo_tareas)
				        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
				        .setContentTitle(titulo)
				        .setVibrate(new long[] {1000, 1000, 1000,1000,1000})
				        .setDefaults(Notification.DEFAULT_SOUND)
				        .setLights(Color.RED,100,1000)
				        .setContentText(texto);
			
			Intent resultIntent = new Intent(getBaseContext(), clase);
	
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
		
			stackBuilder.addParentStack(clase);
			
			// Adds the Intent to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			
			// Gets a PendingIntent containing the entire back stack
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_UPDATE_CURRENT
			        );
			
			mBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(id, mBuilder.build());
			}	
				
	}
