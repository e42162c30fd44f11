package io.openim.android.ouicore.repository;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The business server's conversation folders of the signed-in account. Every answer is the usual
 * envelope; data is {folders: [...]} for list, the folder for create, and empty otherwise.
 */
public interface ConversationFolderService {
    /** Body {}. */
    @POST("conversation/folders/list")
    Observable<ResponseBody> list(@Body RequestBody body);

    /** Body {name}. */
    @POST("conversation/folders/create")
    Observable<ResponseBody> create(@Body RequestBody body);

    /** Body {folderID, name}. */
    @POST("conversation/folders/rename")
    Observable<ResponseBody> rename(@Body RequestBody body);

    /** Body {folderID}; the folder's conversations return to no folder. */
    @POST("conversation/folders/delete")
    Observable<ResponseBody> delete(@Body RequestBody body);

    /** Body {conversationID, folderID}; an empty folderID takes the conversation out of every folder. */
    @POST("conversation/folders/move")
    Observable<ResponseBody> move(@Body RequestBody body);
}
