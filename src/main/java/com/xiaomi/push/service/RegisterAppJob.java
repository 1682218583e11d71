/*
 * Makes sure a push account exists, loading the stored one or registering with the given chid,
 * appId and appSecret, and reports error 70000002 when neither works. It then takes a client under
 * chid "5", creating, preparing and adding one from the account if there is none. When connected
 * it sends the payload on this job's chid if that client is binded, or queues a BindJob if it is
 * unbound; a client still binding gets nothing and the payload is not kept. Without a connection
 * it forces a reconnect instead.
 */
package com.xiaomi.push.service;

import com.xiaomi.push.service.ClientManager.ClientInfo;
import com.xiaomi.push.service.ClientManager.ClientStatus;

import java.util.Collection;

import lu.torrarix.foza.SleepyFox.ErrorReporter;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.XmppException;

public class RegisterAppJob  extends XMPushService.Job {
	 public XMPushService service;
	 public byte[] payload;
	 public String chid;
	 public String appId;
	 public String appSecret;
	
	public RegisterAppJob(XMPushService service, String chid, String appId, String appSecret, byte[] payload) {
			super(9);

			this.service = service;
			this.chid = chid;
			this.payload = payload;
			this.appId = appId;
			this.appSecret = appSecret;
		}

	@Override
	public String getDescription() {
			return "register app";
		}

	@Override
	public void run() {

		PushAccount account = PushAccountStore.load(service);
		if (account == null) {
			try {
				account = PushAccountStore.register(this.service, this.chid, this.appId, this.appSecret);
			} catch (Exception e) {
				Logger.error("fail to register push account. " + e);
			}
		}
		
		if (account == null) {
			Logger.error("no account for mipush");
			ErrorReporter.report(this.service, 70000002, "no account.");
			return;
		}

		// The lookup uses the fixed chid "5", not this.chid, and with several clients whichever
		// one the copied map yields first is used.
		Collection<ClientInfo> clients = ClientManager.getInstance().getClients("5");
		ClientInfo client;
		
		if (clients.isEmpty()) {
			client = account.createClientInfo(this.service);
			PushPacketHelper.prepareClient(this.service, client);
				ClientManager.getInstance().addClient(client);
		} else {
			client = clients.iterator().next();
		}
		if (this.service.isConnected()) {
			try {
				ClientStatus status = client.status;
				if (status == ClientStatus.binded) {
						PushPacketHelper.sendPayload(this.service, this.chid, this.payload);
					
				} else if (status == ClientStatus.unbind) {
					this.service.executeJob(this.service.new BindJob(client));
				}
			} catch (XmppException e) {
				Logger.error("meet error, disconnect connection. " + e);
				this.service.disconnect(10, e);
			}
		} else {
			this.service.reconnect(true);
		}
	}
}
