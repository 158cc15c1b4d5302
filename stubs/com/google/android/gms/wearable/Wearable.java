// Stand-in for the Wearable API: one in-process data layer that pairs two nodes, the phone and
// the watch. A client belongs to the node of the Context it was built with: the watch's own
// components are on the watch node, all others on the phone node. Data items are stored at
// wear://<node><path> and every added DataListener hears of each put; a message goes to the
// BIND_LISTENER service that the manifest declares on the node it is sent to. Results and
// deliveries are posted to the main looper, as Play Services posts them.
package com.google.android.gms.wearable;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");

    public static final String PHONE_NODE_ID = "phone";
    public static final String WATCH_NODE_ID = "watch";

    /** The one table of this stand-in: the classes whose clients are on the watch node. */
    private static final Set<String> WATCH_COMPONENTS = new HashSet<>(Arrays.asList(
            "com.veldefen.zodiac.WatchFaceService",
            "com.veldefen.zodiac.WatchFaceConfigListenerService",
            "com.veldefen.zodiac.SendUnregisterService",
            "com.veldefen.zodiac.KeepScreenOnService",
            "com.veldefen.zodiac.WatchFaceWearableConfigActivity"));

    private static final Map<String, byte[]> sItems = new HashMap<>();
    private static final List<DataApi.DataListener> sListeners = new CopyOnWriteArrayList<>();
    private static final Map<String, WearableListenerService> sServices = new HashMap<>();

    private Wearable() {
    }

    /** Forgets the stored items, listeners and listener services. */
    public static synchronized void reset() {
        sItems.clear();
        sListeners.clear();
        sServices.clear();
    }

    static String nodeOf(GoogleApiClient client) {
        return WATCH_COMPONENTS.contains(client.getContext().getClass().getName()) ? WATCH_NODE_ID : PHONE_NODE_ID;
    }

    static String nodeOf(String className) {
        return WATCH_COMPONENTS.contains(className) ? WATCH_NODE_ID : PHONE_NODE_ID;
    }

    private static Node node(final String id) {
        return new Node() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                // The display names are fixed here, while Play Services gives the device's own
                // name.
                return WATCH_NODE_ID.equals(id) ? "Watch" : "Phone";
            }

            @Override
            public boolean isNearby() {
                // Always nearby in this stub, where the real isNearby depends on how the node is
                // connected.
                return true;
            }
        };
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static DataItem item(final Uri uri, final byte[] data) {
        return new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }

    private static PendingResult<DataApi.DataItemResult> itemResult(final DataItem dataItem) {
        return new PendingResult<DataApi.DataItemResult>(new DataApi.DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return dataItem;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<Result> addListener(GoogleApiClient client, DataListener listener) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
            return new PendingResult<Result>(Status.SUCCESS);
        }

        @Override
        public PendingResult<Result> removeListener(GoogleApiClient client, DataListener listener) {
            sListeners.remove(listener);
            return new PendingResult<Result>(Status.SUCCESS);
        }

        @Override
        public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
            byte[] data;
            synchronized (Wearable.class) {
                data = sItems.get(uri.toString());
            }
            return itemResult(data == null ? null : item(uri, data));
        }

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            Uri uri = new Uri.Builder().scheme("wear").authority(nodeOf(client)).path(request.getPath()).build();
            synchronized (Wearable.class) {
                sItems.put(uri.toString(), request.getData());
            }
            final DataItem dataItem = item(uri, request.getData());
            // Every put notifies each added listener, even when the bytes are unchanged; Play
            // Services reports only real changes and also passes them to
            // WearableListenerService.onDataChanged, which this stub never calls.
            for (final DataListener listener : sListeners) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (sListeners.contains(listener)) {
                            listener.onDataChanged(new DataEventBuffer(Collections.<DataEvent>singletonList(new DataEvent() {
                                @Override
                                public int getType() {
                                    return TYPE_CHANGED;
                                }

                                @Override
                                public DataItem getDataItem() {
                                    return dataItem;
                                }
                            })));
                        }
                    }
                });
            }
            return itemResult(dataItem);
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            // The other node is always reported as connected, so a send here never fails for lack
            // of a peer, as it can with Play Services.
            final String other = WATCH_NODE_ID.equals(nodeOf(client)) ? PHONE_NODE_ID : WATCH_NODE_ID;
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return new ArrayList<>(Collections.singletonList(node(other)));
                }

                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            final Node local = node(nodeOf(client));
            return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
                @Override
                public Node getNode() {
                    return local;
                }

                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, final String nodeId,
                                                           final String path, final byte[] data) {
            final String source = nodeOf(client);
            final Context context = client.getContext().getApplicationContext();
            post(new Runnable() {
                @Override
                public void run() {
                    MessageEvent event = new MessageEvent() {
                        @Override
                        public String getPath() {
                            return path;
                        }

                        @Override
                        public byte[] getData() {
                            return data;
                        }

                        @Override
                        public String getSourceNodeId() {
                            return source;
                        }

                        @Override
                        public int getRequestId() {
                            return 0;
                        }
                    };
                    // Services get onMessageReceived on the main looper here, while Play Services
                    // calls a WearableListenerService on a background thread.
                    for (WearableListenerService service : listenerServices(context, nodeId)) {
                        service.onMessageReceived(event);
                    }
                }
            });
            // The result always carries request id 0 and success, whatever the target node; Play
            // Services gives each sent message its own id and fails when the node is not
            // connected.
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return 0;
                }

                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }
    };

    /**
     * The manifest's BIND_LISTENER services on the node, each created once the way Android
     * creates a service: attached to the application, then onCreate.
     */
    private static List<WearableListenerService> listenerServices(Context context, String nodeId) {
        Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        List<WearableListenerService> services = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            String className = info.serviceInfo.name;
            if (!nodeId.equals(nodeOf(className))) {
                continue;
            }
            WearableListenerService service;
            synchronized (Wearable.class) {
                service = sServices.get(className);
            }
            // Each service is created once and kept until reset(), which drops it without
            // onDestroy, unlike a bound service that Android can unbind and destroy.
            if (service == null) {
                try {
                    service = (WearableListenerService) Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + className, e);
                }
                Application application = (Application) context;
                service.attach(application.getBaseContext(), null, className, null, application, null);
                service.onCreate();
                synchronized (Wearable.class) {
                    sServices.put(className, service);
                }
            }
            services.add(service);
        }
        return services;
    }
}
