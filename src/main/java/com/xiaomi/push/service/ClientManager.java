/*
 * Keeps the registry of push clients, indexed by chid and then by client key cut at its first "@",
 * and for each client its bind status and the messenger of the process it serves. addClient,
 * removeClient and removeClients each call every StatusListener once the map has changed.
 * ClientInfo.onStatusChanged informs the StatusCallbacks, then either reports to the dispatcher at
 * once or queues the client's single NotifyJob, which rechecks with checkPeerAlive before
 * reporting. linkPeer registers a PeerDeathRecipient whose death callback queues a ClearPeerJob to
 * drop the dead messenger.
 */
package com.xiaomi.push.service;

import android.content.Context;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.PushConstants;

public class ClientManager {
  /**
   * Outer key is the chid, inner key the normalized client key; the inner HashMaps are not
   * thread-safe, and every method here that reads or writes them is synchronized on this manager.
   */
  public ConcurrentHashMap<String, HashMap<String, ClientInfo>> clientMap =
     new ConcurrentHashMap<String, HashMap<String, ClientInfo>>();
  /**
   * In this class it is changed and iterated only inside synchronized methods, so listeners run
   * while the manager lock is held.
   */
  public List<StatusListener> statusListeners  = new ArrayList<StatusListener>();

  /**
   * Reports an unbind with type 1 and reason 3 to every client but leaves them all in the
   * registry.
   */
  public synchronized void unbindAll(Context context) {
   Iterator<HashMap<String, ClientInfo>> chidIterator = this.clientMap.values().iterator();

   while(chidIterator.hasNext()) {
      Iterator<ClientInfo> clientIterator = chidIterator.next().values().iterator();

     while(clientIterator.hasNext()) {
        clientIterator.next().onStatusChanged(ClientStatus.unbind, 1, 3, null, null);
      }
   }

  }

  public static enum ClientStatus {
  unbind,
  binding,
  binded
  }

  public interface StatusListener {
  void onChanged();
  }

  /**
   * Lazily created singleton; the lock on the class keeps two threads from creating separate
   * instances.
   */
  public static synchronized ClientManager getInstance() {
    if (sInstance == null)
      sInstance = new ClientManager();
    return sInstance;
  }

  public synchronized int clientCount() {
    return this.clientMap.size();
  }

  public synchronized ClientInfo getClient(String chid, String clientKey) {
    HashMap<String, ClientInfo> clients = this.clientMap.get(chid);
    if (clients == null) {
      return null;
    }
    // Looking up with the normalized key makes "abc@res" and "abc" reach the same entry.
    return clients.get(normalizeClientKey(clientKey));
  }

  // cuts the key off at the first "@", if there is one past the start
  public final String normalizeClientKey(String clientKey) {
    if (TextUtils.isEmpty(clientKey)) {
      return null;
    }
    int index = clientKey.indexOf("@");
    // For example "user@res" becomes "user" while "@res" stays as is; null or empty keys yield
    // null, which HashMap accepts as a key.
    return index > 0 ? clientKey.substring(0, index) : clientKey;
  }

  public synchronized Collection<ClientInfo> getClients(String chid) {
    if (!this.clientMap.containsKey(chid))
      return new ArrayList<ClientInfo>();
    HashMap<String,ClientInfo> map = this.clientMap.get(chid);
    // Returns the values of a shallow copy, so callers can iterate while clients are added or
    // removed; an unknown chid gives a new empty list.
    return ((HashMap<String, ClientInfo>) map.clone()).values();
  }

  public synchronized ArrayList<ClientInfo> getAllClients() {
    ArrayList<ClientInfo> clients = new ArrayList<ClientInfo>();
    for (HashMap<String, ClientInfo> clientChids : clientMap.values()) {
      clients.addAll(clientChids.values());

    }
    return clients;
  }

  /**
   * Scans every client; pkg must not be null, and a chid is listed once per matching client, so
   * duplicates are possible.
   */
  public synchronized List<String> getChidsOf(String pkg) {
    List<String> chids = new ArrayList<String>();
    for (HashMap<String, ClientInfo> clientChids : this.clientMap.values()) {
      for (ClientInfo clientInfo : clientChids.values()) {
        if (pkg.equals(clientInfo.packageName)) {
          chids.add(clientInfo.chid);
        }
      }
    }
    return chids;
  }

  public synchronized void clearAll() {
    for (ClientInfo clientToUnLink : getAllClients()) {
      clientToUnLink.unlinkPeer();
    }
    this.clientMap.clear();
  }

  /**
   * Sends an unbind with type 2, which statusName calls CLOSE, and the given reason to every
   * client without removing any.
   */
  public synchronized void closeAll(Context context, int reason) {
    for (HashMap<String, ClientInfo> clientChids : this.clientMap.values()) {
      for (ClientInfo clientInfo : clientChids.values()) {
        clientInfo.onStatusChanged(ClientStatus.unbind, 2, reason, null, null);
      }
    }
  }

  public synchronized void addListener(StatusListener listener) {
    this.statusListeners.add(listener);
  }

  public synchronized void addClient(ClientInfo client) {
    HashMap<String,ClientInfo> clients = this.clientMap.get(client.chid);
    if (clients == null) {
      clients = new HashMap<String, ClientInfo>();
        this.clientMap.put(client.chid, clients);
    }
    // A client with the same normalized key under the same chid replaces the earlier entry.
    clients.put(normalizeClientKey(client.clientKey), client);
    for (StatusListener listener : statusListeners) {
      listener.onChanged();
    }
  }

  public synchronized void removeClient(String chid, String clientKey) {
    HashMap<String, ClientInfo> clients = clientMap.get(chid);
    if (clients != null) {
      ClientInfo client = clients.get(normalizeClientKey(clientKey));
      // The death link is removed before the entry goes, so the departed client's peer no longer
      // triggers a ClearPeerJob.
      if (client != null) {
        client.unlinkPeer();
      }
        clients.remove(normalizeClientKey(clientKey));
      // Empty chid maps are dropped so that clientCount only counts chids that still have clients.
      if (clients.isEmpty()) {
        clientMap.remove(chid);
      }
    }
    for (StatusListener listener : statusListeners) {
      listener.onChanged();
    }
  }

  public synchronized void removeClients(String chid) {
    HashMap<String, ClientInfo> clients = clientMap.get(chid);
    if (clients != null) {
      for (ClientInfo clientToUnLink : clients.values()) {
        clientToUnLink.unlinkPeer();
      }
      clients.clear();
      clientMap.remove(chid);
    }
    for (StatusListener listener : statusListeners) {
      listener.onChanged();
    }
  }

  public synchronized void clearListeners() {
    this.statusListeners.clear();
  }

  public static ClientManager sInstance;

  /**
   * State of one bound client: its identity strings, bind status, the peer messenger it is linked
   * to, and the pending notification for its dispatcher.
   */
  public static class ClientInfo  {
    public XMPushService service;
    public Context context;
    public ClientEventDispatcher dispatcher;
    /**
     * Grows by one each time an open result that is not binded arrives with action "wait", resets
     * to 0 once binded, and stretches getReconnectDelay.
     */
    public int retryCount = 0;
    public List<StatusCallback> statusCallbacks = new ArrayList<StatusCallback>();
    public String chid;
    public String category;
    public String clientKey;
    public String regId;
    public String alias;
    public String topic;
    public String account;

    public String packageName;
    public Messenger messenger;
    public XMPushService.PeerHandler peerHandler = new XMPushService.PeerHandler(this);
    /**
     * Status last reported to the dispatcher, set by notifyStatus and cleared by unlinkPeer; while
     * it is set and a peer is linked, onStatusChanged delays notices and checkPeerAlive may drop
     * them.
     */
    public ClientStatus pendingStatus = null;
    public ClientStatus status = ClientStatus.unbind;
    public String token;
    public boolean peerLinked = false;
    public IBinder.DeathRecipient deathRecipient = null;
    public boolean registered;

    public ClientInfo() {
    }

    public ClientInfo(XMPushService service) {
      this.service = service;
      addStatusCallback(new ClientStatusObserver(this));
    }

    public void unlinkPeer() {
      try {
        if (this.messenger != null && this.deathRecipient != null) {
          this.messenger.getBinder().unlinkToDeath(this.deathRecipient, 0);
        }
      } catch (Exception e) {
        //do nothing with it
      }
      this.pendingStatus = null;
    }

    /**
     * With a null peer the old messenger stays after its death link is removed; on a linking error
     * both messenger and peerLinked are cleared.
     */
    public void linkPeer(Messenger peer) {
      unlinkPeer();
      try {
        if (peer == null) {
          Logger.debug("peer linked with old sdk chid = " + this.chid);
          return;
        }
        this.messenger = peer;
        this.peerLinked = true;
        PeerDeathRecipient deathHandler = new PeerDeathRecipient(this, peer);
        this.deathRecipient = deathHandler;
        peer.getBinder().linkToDeath(deathHandler, 0);
      } catch (Exception e) {
        Logger.debug("peer linkToDeath err: " + e.getMessage());
        this.messenger = null;
        this.peerLinked = false;
      }
    }

    public void onStatusChanged(ClientStatus status, int type, int reason, String err, String action) {
      // Callbacks see the old status because this.status is updated only after they run.
      synchronized (this.statusCallbacks) {
        for (StatusCallback callback : this.statusCallbacks) {
          callback.onStatusChanged(this.status, status, reason);
        }
      }
      if (this.status != status) {
        Logger.info(String.format("update the client %7$s status. %1$s->%2$s %3$s %4$s %5$s %6$s", this.status, status, statusName(type), PushConstants.errorCodeToString(reason), err, action, this.chid));

        this.status = status;
      }
      if (this.dispatcher == null) {
        Logger.error("status changed while the client dispatcher is missing");
        return;
      }
      if (status == ClientStatus.binding) {
        return;
      }
      //delay notify client status when peer process died
      int notifyDelay = 0;
      // The outer test already needs peerLinked, so only the messenger decides: 10100 ms once
      // ClearPeerJob has cleared it, 1000 ms while it is set; with no pending status or no linked
      // peer the delay stays 0.
      if ((this.pendingStatus != null) && this.peerLinked) {
        if (this.messenger == null || !this.peerLinked) {
          notifyDelay = 10000 + 100;
        } else {
          notifyDelay = 1000;
        }
      }
      // The same NotifyJob is reused for every notice, so it is taken off the queue before setArgs
      // replaces its arguments with the newest ones.
      service.removeJob(notifyJob);
      if (shouldNotifyClient(type, reason, action)) {
        // notify client immediately.
        notifyStatus(type, reason, err, action);
      } else {
        // The delayed path reports only if checkPeerAlive still allows it when the job runs.
        service.executeJobDelayed(notifyJob.setArgs(type, reason, err, action), notifyDelay);
      }
    }

    public static XMPushService getService(ClientInfo clientInfo) {
      return clientInfo.service;
    }

    public final NotifyJob notifyJob = new NotifyJob();

    public static void notifyClient(ClientInfo clientInfo, int type, int reason, String err, String action) {
      clientInfo.notifyStatus(type, reason, err, action);
    }

    public static boolean notifyIfNeeded(ClientInfo clientInfo, int type, int reason, String action) {
      return clientInfo.checkPeerAlive(type, reason, action);
    }

    public static String getSimpleName(String text) {
      if(TextUtils.isEmpty(text)) {
        return "";
      }else{
        int idx =  text.lastIndexOf("/");
        return idx != -1 ? text.substring(idx + 1) : "";
      }
    }

    /**
     * Returns true when nothing has been reported since the last unlink or no peer was linked;
     * otherwise false if the status equals the last reported one, and true only while the
     * messenger is still set.
     */
    public final boolean checkPeerAlive(int type, int reason, String action) {
      if (pendingStatus != null && peerLinked) {
        // peer died or status recovered
        if (pendingStatus == status) {
          Logger.debug(" status recovered, don't notify client:" + chid);
          return false;
        } else if(messenger != null && peerLinked){
          Logger.debug("Peer alive notify status to client:" + chid);
          return true;
        } else {
          Logger.debug("peer died, ignore notify " + chid);
          return false;
        }
      }
      return true;
    }

    public static XMPushService.PeerHandler getPeerHandler(ClientInfo clientInfo) {
      return clientInfo.peerHandler;
    }

    public final void notifyStatus(int type, int reason, String err, String action) {
      // Recording the reported status here is what lets checkPeerAlive later skip a notice for a
      // status that came back to this value.
      pendingStatus = status;
      if (type == 2) {
        dispatcher.notifyChannelClosed(this.context, this, reason);
      } else if (type == 3) {
        dispatcher.notifyKicked(this.context, this, action, err);
      } else if (type == 1) {
        boolean isBinded = status == ClientStatus.binded;
        if (!isBinded) {
          if ("wait".equals(action)) {
            retryCount += 1;
          }
        } else {
          retryCount = 0;
          // On a successful bind the linked peer gets message code 16 carrying the service's
          // messenger as its obj; a RemoteException from send is ignored.
          if (messenger != null) {
            Message m = Message.obtain(null, 16, service.serviceMessenger);
            try {
              messenger.send(m);
            } catch (RemoteException e) {
            }
          }
        }
        dispatcher.notifyChannelOpenResult(service, this, isBinded, reason, err);
      }
    }

    public long getReconnectDelay() {
      int delay = 15;
      double rand = Math.random() * 20 - 10;
      // A random offset in [-10, 10) seconds, truncated toward zero, plus 15 s per retry:
      // retryCount 2 and offset 3.6 give (3 + 45) * 1000 = 48000 ms.
      return ((long) rand + (retryCount + 1) * delay) * 1000L;
    }

    public String statusName(int type) {
      switch (type) {
        case 1:
          return "OPEN";
        case 2:
          return "CLOSE";
        case 3:
          return "KICK";
      }
      return "unknown";
    }

    /**
     * True means report at once, false means queue the delayed NotifyJob. Open results wait when
     * the client is already binded, the service is disconnected, reason is 21, or reason is 7 with
     * action "wait"; kicks wait only for "wait"; closes go out at once only while connected; other
     * types always wait.
     */
    public final boolean shouldNotifyClient(int type, int reason, String action) {
      switch (type) {
        case 1:
          if (status == ClientStatus.binded) {
            // status recovered, don't notify
            return false;
          }
          boolean networkOK = service.isConnected();
          // check network connected
          if (networkOK) {
            if (reason == 21) {
              return false;
            }
            if (reason == 7) {
              if ("wait".equals(action)) {
                return false;
              }
            }
          } else {
            return false;
          }
          return true;
        case 3:
          if ("wait".equals(action)) {
            return false;
          }
          return true;
        case 2:
          // close code
          return service.isConnected();
      }
      return false;
    }

    public class NotifyJob extends XMPushService.Job {
      public int type;
      public int reason;
      public String err;
      public String action;

      public NotifyJob() {
        super(0);
      }

      @Override
      public String getDescription() {
        return "notify job";
      }

      @Override
      public void run() {
        if (notifyIfNeeded(ClientInfo.this, type, reason, action)) {
          notifyClient(ClientInfo.this, type, reason, err, action);
        } else {
          Logger.debug(" ignore notify client :" + ClientInfo.this.chid);
        }
      }

      public XMPushService.Job setArgs(int type, int reason, String err, String action) {
        this.type = type;
        this.reason = reason;
        this.action = action;
        this.err = err;
        return this;
      }
    }

    public void addStatusCallback(StatusCallback callback) {
     synchronized (statusCallbacks) {
       statusCallbacks.add(callback);
     }
    }

    public void removeStatusCallback(StatusCallback callback) {
      synchronized (statusCallbacks) {
        statusCallbacks.remove(callback);
      }
    }

    public interface StatusCallback {
      void onStatusChanged(ClientStatus old, ClientStatus now, int reason);
    }

    /**
     * Remembers the exact messenger it was linked to, so ClearPeerJob can tell whether the client
     * has been linked to another one since.
     */
    public class PeerDeathRecipient implements IBinder.DeathRecipient {
    public final ClientManager.ClientInfo client;
    public final Messenger messenger;

    public PeerDeathRecipient(ClientManager.ClientInfo client, Messenger messenger) {
      this.client = client;
      this.messenger = messenger;
    }

    @Override
    public void binderDied() {
      Logger.debug("peer died, chid = " + this.client.chid);
      // The client is not changed here; the clearing runs as a job on the service's queue.
      ClientInfo.getService(ClientInfo.this).executeJobDelayed(new ClearPeerJob(this, 0), 0L);

      // Only for chid "9", and only when the service's package name equals the string checked
      // here, is a PeerDeathJob also queued, 60000 ms later.
      if("9".equals(this.client.chid) && "com.xiaomi.xmsf".equals(ClientInfo.getService(ClientInfo.this).getPackageName())) {
        ClientInfo.getService(ClientInfo.this).executeJobDelayed(new PeerDeathJob(this, 0), 60000L);
       }

     }
    }
  }
}
