/*
 * Shows one thumbnail per document passed in the "documents" argument and opens that document's
 * PDF in a dialog when a thumbnail is tapped. onCreate reads the arguments, onViewCreated fills
 * the layout through setContent and then creates the PdfContent2 dialog that showPDF reuses on
 * every tap. setContent and showPDF choose an attachment by the same rule: type "pdf" with
 * language "zh-tw" when isZh is true, "en" otherwise. Each clickable view carries its document's
 * index as its tag, and onClick passes that index to showPDF.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.PdfContent2;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.ArrayList;

public class DocumentPage extends PresentBaseFragment implements View.OnClickListener {
    
    /**
     * Thumbnail view tags are positions in this list, so its order must stay fixed while the views
     * exist; release sets it to null.
     */
    private ArrayList<Document_Table> documents;
    /**
     * Defaults to true when the argument is absent.
     */
    private boolean isZh;
    
    private LinearLayout layout;
    
    /**
     * 釋放Old Memory
     */
    public void release() {
        // Empties the list object itself before dropping the reference, so any other holder of the
        // same list also sees it empty.
        if (documents != null) {
            documents.removeAll(documents);
            documents = null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = this.getArguments();
        // Expects the arguments to hold a Serializable ArrayList of Document_Table under
        // "documents".
        documents = (ArrayList<Document_Table>) b.getSerializable("documents");
        isZh = b.getBoolean("isZh", true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_present_documentpage, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = view.findViewById(R.id.Present_document_layout);
        
        // An empty list leaves the layout without children.
        if (documents.size() > 0)
            setContent();
        
        // Created directly rather than through initContentView, so this dialog gets no VideoPage;
        // one instance serves every tap.
        pdfContent = new PdfContent2();
        pdfContent.setFragmentCallBack(this);
    }
    
    private void setContent() {
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
        FileDao fileDao = FileDao.getInstance(getContext());
    
        int i = 0;
        for (Document_Table document : documents) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_doc_thumbnail, null);
            // The root, the title and the image all carry index i, so a tap on any of them opens
            // the same document.
            view.setTag(i);
            view.setOnClickListener(this);
            TextView title = view.findViewById(R.id.Present_document_thumbnail_text);
            title.setText(isZh ? document.title : document.english_title);
            title.setTag(i);
            title.setOnClickListener(this);
            
            ImageView image = view.findViewById(R.id.Present_document_thumbnail_image);
            // Only the first matching attachment adds a view, because addView is followed by
            // break. A document with no match adds no view but still advances i, so tags stay
            // equal to list positions: in English mode with [A without an "en" PDF, B], only B is
            // shown, tagged 1.
            for (int attachId : document.attachment_ids) {
                Attachment attachment = attachmentDao.getById(attachId);
                if (attachment.type.equals("pdf") &&
                        ((isZh && attachment.lang.equals("zh-tw")) || (!isZh && attachment.lang.equals("en")))) {
                    // The thumbnail is found through the PDF's file record; img_logo is shown when
                    // that attachment is null or its bitmap cannot be loaded.
                    Attachment thumbnail =
                            attachmentDao.getById(fileDao.getById(attachment.file_id).thumbnail_attachment_id);
                    if (thumbnail == null) {
                        image.setImageResource(R.drawable.img_logo);
                    } else {
                        Bitmap bitmap = mFileLoader.getBitmapByAttachment(getContext(), thumbnail);
                        if (bitmap == null)
                            image.setImageResource(R.drawable.img_logo);
                        else
                            image.setImageBitmap(bitmap);
                    }
                    image.setTag(i);
                    image.setOnClickListener(this);
                    layout.addView(view);
                    break;
                }
            }
            // tag holds the index into documents
            i++;
        }
    }
    
    /**
     * The loop has no break, so the last matching attachment wins, while setContent uses the
     * first; with no match filepath stays null and is still passed to setPDF.
     */
    private synchronized void showPDF(int index) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removing a previous "dialog" fragment in the same transaction keeps only one PDF dialog
        // showing.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
    
        int[] attachIds = documents.get(index).attachment_ids;
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
        FileDao fileDao = FileDao.getInstance(getContext());
        String filepath = null;
        // 找出PDF路徑
        for (int attachId : attachIds) {
            Attachment attachment = attachmentDao.getById(attachId);
            if (attachment.type.equals("pdf") && ((isZh && attachment.lang.equals("zh-tw"))
                    || (!isZh && attachment.lang.equals("en"))))
                filepath = fileDao.getById(attachment.file_id).filepath;
        }
        
        ft.addToBackStack(null);
        pdfContent.setPDF(filepath, null);
        pdfContent.show(ft, "dialog");
    }
    
    @Override
    public void onClick(View view) {
        // The tag was stored as an int in setContent and is unboxed here.
        showPDF((int) view.getTag());
    }
    
}
