/*
 * Builds an ad request URL for a configured domain and sends it as a POST, reporting the outcome
 * to a caller's handler. The constructor fixes an ordered list of parameter builders that all
 * share the caller's parameter table, and hands them to a URL builder. getAdsACJStyle stores the
 * handler, checks the domain, the INTERNET permission and the connection, and then starts a
 * network task. A ChainRequestListener relays the task's results to the stored handler, so that
 * handler must be set by getAdsACJStyle before any response arrives.
 */
package com.elrilor.view.plugplay.networking.modelcontrollers;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.errors.DeviceIsOffline;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.networking.BaseNetworkTask;
import com.elrilor.view.plugplay.networking.ResponseHandler;
import com.elrilor.view.plugplay.networking.parameters.AppInfoParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.DeviceInfoParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.GeoLocationParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.NetworkParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.ParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.PersonalInfoParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.TraceParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.UserParameters;
import com.elrilor.view.plugplay.networking.urlBuilder.OpenXACJPathBuilder;
import com.elrilor.view.plugplay.networking.urlBuilder.URLBuilder;
import com.elrilor.view.plugplay.networking.urlBuilder.URLComponents;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.sdk.BFAManagersResolver;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.DeviceInfoListener;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.NetworkListener;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.ArrayList;

public class AdChainModelController {

    public URLBuilder urlBuilder;
    public URLComponents jsonURLComponents;
    private String domain;
    private static String TAG = AdChainModelController.class.getSimpleName();

    private ResponseHandler responseCallBack;
    private BaseNetworkTask networkTask;

    /**
     * Call backend
     *
     * @param adConfiguration ad configuration
     * @param paramBuilder    param builder to append params
     */
    public AdChainModelController(AdConfiguration adConfiguration, ParameterBuilder paramBuilder) {

        // Requires adConfiguration, its request and its identifier to be non-null, or this throws
        // a NullPointerException. The domain itself may be null; that case is reported later by
        // getAdsACJStyle rather than here.
        domain = adConfiguration.request.identifier.domain;
        ArrayList<ParameterBuilder> parameterBuilderArray = new ArrayList<ParameterBuilder>();

        /**
         * Note : Order will follow
         */
        parameterBuilderArray.add(paramBuilder);
        // Each built-in builder reads the same parameter table as paramBuilder, or gets null when
        // paramBuilder is null, so publisher values are shared rather than copied per builder.
        parameterBuilderArray.add(new AppInfoParameterBuilder(paramBuilder != null ? paramBuilder.params : null));
        parameterBuilderArray.add(new DeviceInfoParameterBuilder(paramBuilder != null ? paramBuilder.params : null));
        parameterBuilderArray.add(new PersonalInfoParameterBuilder(paramBuilder != null ? paramBuilder.params : null));
        parameterBuilderArray.add(new GeoLocationParameterBuilder(paramBuilder != null ? paramBuilder.params : null));
        parameterBuilderArray.add(new NetworkParameterBuilder(paramBuilder != null ? paramBuilder.params : null));
        parameterBuilderArray.add(new TraceParameterBuilder());

        // The URL builder receives the list in the order it was filled, with the caller's builder
        // first and the trace builder last.
        urlBuilder = new URLBuilder(new OpenXACJPathBuilder(), parameterBuilderArray);
    }

    public void getAdsACJStyle(ResponseHandler mediatedAdResult) {
        responseCallBack = mediatedAdResult;
        if (domain == null) {
            // A timestamp of 0 is passed because no request was sent.
            responseCallBack.processError("No Domain Specified", 0);
            return;
        }

        // The public field is overwritten on every call, so it always holds the components of the
        // latest request.
        jsonURLComponents = urlBuilder.buildURL(domain);
        //prevents immediate calls if the device is offline.

        NetworkListener networkManager = BFAManagersResolver.getInstance().getNetworkManager();
        DeviceInfoListener deviceManager = BFAManagersResolver.getInstance().getDeviceManager();
        // Both the manager lookups and the permission check must pass before the connection type
        // is consulted; a missing manager is reported the same way as a denied permission.
        if (deviceManager != null && deviceManager.isPermissionGranted("android.permission.INTERNET")) {
            if (networkManager != null && networkManager.getConnectionType() != UserParameters.OXMConnectionType.OFFLINE) {
                // A fresh listener is created per request, but every listener forwards to the
                // single shared responseCallBack field.
                sendChainLoadRequest(jsonURLComponents, new ChainRequestListener());
            } else {
                String e = "Either OpenX networkManager is not initialized or Device is offline. Please check the internet connection!";
                BFALogger.warn(TAG, e);
                DeviceIsOffline deviceOffline = new DeviceIsOffline(e);
                // Only these early failures reach the caller's processErrorSendException; failures
                // from the network task are turned into processError calls by the listener.
                responseCallBack.processErrorSendException(deviceOffline, 0);
            }
        } else {
            String e = "Either OpenX DeviceManager is not initialized or android.permission.INTERNET is not specified. Please check!";
            BFALogger.warn(TAG, e);
            AdError permDenied = new AdError(e);
            responseCallBack.processErrorSendException(permDenied, 0);
        }
    }

    /**
     * As an inner class it reads responseCallBack when each result arrives, so a second
     * getAdsACJStyle call redirects results of a request that is still running to the newer
     * handler.
     */
    class ChainRequestListener implements ResponseHandler {

        @Override
        public void processResponse(BaseNetworkTask.GetUrlResult result,
                                    BaseNetworkTask.GetUrlParams postArgs) {
            responseCallBack.processResponse(result, postArgs);
        }

        @Override
        public void processError(String errorCode, long requestSentTimestamp) {
            // Concatenating with an empty string turns a null code into the text "null" instead of
            // passing null on.
            responseCallBack.processError("" + errorCode, requestSentTimestamp);
        }

        @Override
        public void processErrorSendException(Exception e,
                                              long requestSentTimestamp) {
            // The exception is reduced to its message, so the caller sees a plain error string; a
            // null message becomes "null".
            responseCallBack.processError("" + e.getMessage(), requestSentTimestamp);
        }
    }


    private void sendChainLoadRequest(URLComponents jsonURLComponents,
                                      ChainRequestListener callBack) {

        // The networkTask field is replaced on each request, keeping only the most recent task.
        networkTask = new BaseNetworkTask(callBack);
        BaseNetworkTask.GetUrlParams params = new BaseNetworkTask.GetUrlParams();
        // The built URL and argument string are passed separately; the arguments travel as query
        // parameters of a POST request.
        params.url = jsonURLComponents.urlString;
        params.queryParams = jsonURLComponents.argumentsString;
        params.requestType = "POST";
        params.userAgent = BFAConfiguration.userAgent;
        networkTask.execute(params);
    }
}
