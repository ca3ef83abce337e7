package com.valvoza.email.engine.model.tasks;

import java.util.HashMap;

/**
 * data object for AttachmentsLoaderTask task<br>
 * a data object to avoid many parameters for
 * the constructor <br>
 *
 */
public class AttachmentsLoadingData {
   
   /**
    * Email id withing application db
    */
   public final Long appDbMessageId;
   
   /**
    * the map to translate ids of images 
    * saved into email within application DB (key) into 
    * right html identifier to be placed in html document
    * of current atomic message within indexing engine db(value)
    */
   public final HashMap<String, String> imgIdsAppDbEmailToImgIdsInEngineMsg;
   
   /**
    * Both references are stored as given and the map is not copied, so later changes to the
    * caller's map are seen through this object.
    */
   public AttachmentsLoadingData(Long i_appDbMessageId, 
         HashMap<String, String> i_imgIdsAppDbEmailToImgIdsInEngineMsg){
      appDbMessageId = i_appDbMessageId;
      imgIdsAppDbEmailToImgIdsInEngineMsg = i_imgIdsAppDbEmailToImgIdsInEngineMsg;
      
   }
   
}
