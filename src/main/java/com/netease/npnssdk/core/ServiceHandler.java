/*
 * Dispatches messages sent to the connection service by message.what: version query, register,
 * unregister, client ACK, stop and heartbeat request. The service is held weakly, and each message
 * is dropped once the service has been collected. Every case except the version query drops
 * messages that fail ConnectionService.hasValidSignature. Unknown codes go to the base Handler.
 */
package com.netease.npnssdk.core;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;

class ServiceHandler extends Handler {

	WeakReference<ConnectionService> service;
	
	public ServiceHandler(ConnectionService service) {
		this.service = new WeakReference<ConnectionService>(service);
	}
	
	@Override
	public void handleMessage(Message message) {		
		if(service.get() == null) return;
		
		switch (message.what) {
		// 查询版本号，签名无效时回复0
		case 6:
			if(message.replyTo == null)
				break;
			// An unsigned version query still gets an answer of 0, while signed callers get 11; a
			// query without replyTo gets nothing.
			if(!ConnectionService.hasValidSignature(message)) {
				service.get().sendVersionCode(message.replyTo, 0);
				break;
			}
			service.get().sendVersionCode(message.replyTo, 11);
			break;
			
		// 注册客户端
		case 0:
			if(!ConnectionService.hasValidSignature(message))
				break;
			
			String app_id = message.getData().getString("app_id");
			String package_name = message.getData().getString("package_name");
			String ticket = message.getData().getString("ticket");
			
			// All three strings and a reply Messenger are required, or the message is ignored
			// without a reply. On success the client also receives version 11.
			if(app_id != null && package_name != null && ticket != null && message.replyTo != null) {
				service.get().registerClient(app_id, ticket, package_name, message.replyTo);
				service.get().sendVersionCode(message.replyTo, 11);
				Logger.logVerbose(ConnectionService.LOG_TAG, "Register client, appId=" + DeviceInfo.maskString(app_id));
			}
			break;
			
		// 注销客户端
		case 1:
			if(!ConnectionService.hasValidSignature(message))
				break;
			
			String app_id_unregister = message.getData().getString("app_id");
			
			if(app_id_unregister == null) break;
			
			service.get().unregisterClient(app_id_unregister);
			Logger.logVerbose(ConnectionService.LOG_TAG, "Unregister client, appId=" + DeviceInfo.maskString(app_id_unregister));
			break;
						
		// 客户端应答
		case 4:
			if(!ConnectionService.hasValidSignature(message))
				break;
			
			String app_id_for_ack = message.getData().getString("app_id");
			// -1 is the default for a missing msg_id and is treated as absent, so -1 cannot be
			// acknowledged here.
			int msg_id = message.getData().getInt("msg_id", -1);
			
			if(app_id_for_ack != null && msg_id != -1) {
				Logger.logVerbose(ConnectionService.LOG_TAG, "ACK received from client, appId=" + DeviceInfo.maskString(app_id_for_ack) 
						+ " msgId=" + msg_id);
				service.get().sendAck(app_id_for_ack, msg_id, (byte) 0);
			}
			break;
			
		// 停止服务
		case 8:
			if(!ConnectionService.hasValidSignature(message))
				break;
			
			// Clients are notified before the service stops itself.
			service.get().broadcastToClients();
			service.get().stopSelf();
			break;
			
		// 已连接时回复心跳
		case 9:
			if(!ConnectionService.hasValidSignature(message))
				break;
			
			// Replies only while the service reports itself connected; otherwise the request gets
			// no answer.
			if(message.replyTo != null && service.get().connected) {
				service.get().sendHeartbeatToClient(message.replyTo);
			}
			break;
			
		default:
			super.handleMessage(message);
		}
	}
}
