/*
 * Thread that removes one package file from storage, falling back to path when no file was given
 * and only printing any exception.
 */
package org.drameria.puzzle;

import java.io.File;

final class FileDeleteThread extends Thread
{
     String path;
     File file;
     final NewGameActivity activity;
     
     public FileDeleteThread(NewGameActivity activity, File file)
     {
         this.activity = activity;
         this.file = file; 
     }

     public final void run()
     {  
         try
         {
             if (this.file == null && this.path != null)
             {
                 this.file = new File(this.path);
             }
             
             // Nothing is deleted when the file is already absent.
             if (this.file.exists())
             {
                 this.file.delete();
             }
             
         }
         catch (Exception e)
         { 
             e.printStackTrace(); 
         }
     } 
      
}
