/*
 * Wraps SNMP get, get-next and set calls in requests through the shared ThreadSnmpService,
 * building a one-element VarBindList for single-variable calls. Every public method ends in send,
 * which picks the community, builds an SnmpRequest from the peer's settings and packs the outcome
 * into an SnmpResponse.
 */
package com.valtarex.protocols.snmp;

/**
 * Helper class to perform basic SNMP calls within the interface of this library
 * 
 */
public class SnmpHelper {
    
	/**
	 * Private so the class is used only through its static methods.
	 */
	private SnmpHelper() {
		
	}
	
    /**
     * Sends a Get Request to SNMP
     */
    public static SnmpResponse get(VarBindList nodes, SnmpPeer peer) {
    	return send(nodes, peer, AsnObject.SNMP_PDU_GET);
    }
    
	public static SnmpResponse get(VarBind node, SnmpPeer peer) {
	   VarBindList nodes = new VarBindList();
	   nodes.addVarBind(node);
	   return get(nodes, peer);
	}
    
	public static SnmpResponse getNext(VarBindList nodes, SnmpPeer peer) {
       return send(nodes, peer, AsnObject.SNMP_PDU_GETNEXT);
    }
   
	public static SnmpResponse getNext(VarBind node, SnmpPeer peer) {
	   VarBindList nodes = new VarBindList();
	   nodes.addVarBind(node);
	   return getNext(nodes, peer);
	}
    
    /**
     * Sends a Set Request to SNMP
     */
	public static SnmpResponse set(VarBindList nodes, SnmpPeer peer) {
		return send(nodes, peer, AsnObject.SNMP_PDU_SET);
    }
	
	public static SnmpResponse set(VarBind node, SnmpPeer peer) {
	   VarBindList nodes = new VarBindList();
		nodes.addVarBind(node);
		return set(nodes, peer);
	}
	
	private static SnmpResponse send(VarBindList nodes, SnmpPeer peer, int type) {
		
		String community = peer.getCommunity();
		
		// Set requests use the write community
		if (type == AsnObject.SNMP_PDU_SET) {
			community = peer.getWriteCommunity();
		}

		// Address, timeout and retry count all come from the peer; only the community depends on
		// the request type.
		SnmpRequest request = new SnmpRequest(nodes, peer.getAddress(), 
		   community, type, 
		   peer.getTimeout(), peer.getRetryCount());
		

		ThreadSnmpService service = ThreadSnmpService.getInstance();
		boolean success = service.request(request);
		
		VarBindList result = null;
		// When the service reports failure the list stays null, yet error status and index are
		// still copied, so callers check these before reading values.
		if (success) result = request.getVarBindList();

 		return new SnmpResponse(result, request.getErrorStatus(), request.getErrorIndex());
	}
}
