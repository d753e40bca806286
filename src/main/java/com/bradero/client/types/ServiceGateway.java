/*
 * Holds a gateway id and name, set in the constructor and read only through getters.
 */
package com.bradero.client.types;

public class ServiceGateway {

	private String gwID;

	private String gwNAME;



	public ServiceGateway(String id, String name) {
		super();
		this.gwID = id;
		this.gwNAME = name;
	}

	public String getGwID() {
		return this.gwID;
	}

	public String getGwNAME() {
		return this.gwNAME;
	}
}
