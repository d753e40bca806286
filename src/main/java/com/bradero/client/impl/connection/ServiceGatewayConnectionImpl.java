package com.bradero.client.impl.connection;

import com.bradero.client.ConnectionType;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.ServiceGatewayConnection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all Service Gateway connection implementations, holding all
 * properties / methods common to every Service Gateway.
 * 
 * 
 */
public abstract class ServiceGatewayConnectionImpl extends AuthorizedConnectionImpl implements ServiceGatewayConnection {
	private static final int NUM_DIGITS = 4;
	private static final String PREFIX_FUT_1 = "3647";
	private static final String PREFIX_FUT_2 = "XXXX";
	private static final String PREFIX_COMM = "3693";

	static private Logger logger = LoggerFactory.getLogger(ServiceGatewayConnectionImpl.class);

	private final String gatewayId;

	/**
	 * Constructor.
	 * 
	 * @param connectionContext
	 *            connection context
	 * @param tokenStorage
	 *            token storage
	 * @param gwID
	 *            gateway serial number
	 */
	public ServiceGatewayConnectionImpl(final HttpConnectionContext connectionContext,
			final PersistentTokenStorage tokenStorage, final String gwID) {
		super(connectionContext, tokenStorage);

		if (StringUtils.isBlank(gwID)) {
			throw new IllegalArgumentException("Invalid Service Gateway serial number.");
		}
		this.gatewayId = gwID;
	}

	@Override
	public String getId() {
		return gatewayId;
	}

	@Override
	@Deprecated
	public boolean isLocal() {
		return getConnectionType() == ConnectionType.SERVICE_GATEWAY_LOCAL;
	}

	/**
	 * Checks if the gateway is a commercial gateway. Serial numbers with an
	 * unknown prefix are regarded as commercial.
	 * 
	 * @param sn
	 *            the serial number of the gateway
	 * @return true if the gateway is a commercial gateway, false otherwise
	 */
	@Deprecated
	public static boolean isCommercialGateway(final String sn) {
		boolean isCommercial = StringUtils.startsWith(sn, PREFIX_COMM);
		if (!isCommercial && !StringUtils.startsWithAny(sn, PREFIX_FUT_1, PREFIX_FUT_2)) {
			logger.warn("Serial number contains unknown prefix: {} - gateway will be regarded as a commercial gateway",
					StringUtils.left(sn, NUM_DIGITS));
			isCommercial = true;
		}

		return isCommercial;
	}

}
