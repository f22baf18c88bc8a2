package unnamed;

public interface FetchListener {
    void onResponse(ResourceRequest resourceRequest, int i, byte[] bArr);

    void onFailure(ResourceRequest resourceRequest);
}
