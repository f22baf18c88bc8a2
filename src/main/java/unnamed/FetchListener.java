/*
 * Callbacks from ContentFetcher: onResponse with 200 and the body, or with 304 and null; onFailure
 * in every other case.
 */
package unnamed;

public interface FetchListener {
    void onResponse(ResourceRequest request, int responseCode, byte[] content);

    void onFailure(ResourceRequest request);
}
