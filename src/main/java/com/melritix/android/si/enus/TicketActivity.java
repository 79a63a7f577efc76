/*
 * Shows the visitor's ticket as a QR image. onCreate sets up the toolbar and views, then
 * getTicketData runs GetVisitorDataTask. When the returned visitor has a non-empty QR code value,
 * a TicketData is built around it and the image is loaded into ticketImage. Otherwise the image
 * and information frames are hidden and the no-ticket message appears.
 */
package com.melritix.android.si.enus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TicketActivity extends ParentActivity {
    private Toolbar mToolbar;
    TextView mToolbarTitle,mToolbarTextBtn;

    ImageView ticketImage;
    TextView noTicket;

    TicketData mTicket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);
        logShowEvents(null,null,"Ticket");

        initialViews();

        getTicketData();
    }

    public void initialViews(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.my_ticket);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ticketImage=(ImageView)findViewById(R.id.ticketImg);
        noTicket=(TextView)findViewById(R.id.noTicket);
    }

    class TicketData{

        String code,name,imgUrl;
        TicketData(String code,String name,String imgUrl){
            this.code=code;
            this.name=name;
            this.imgUrl=imgUrl;
        }

        public String getCode(){
            return code;
        }

        public String getName(){
            return name;
        }

        public String getImgUrl(){
            return imgUrl;
        }
    }

    public void getTicketData(){
        new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {
            @Override
            public void onPostExecution(VisitorObject result) {
                if(result!=null && result.getQrCode()!=null && result.getQrCode().length()>0){
                    // Only the image value comes from the visitor; the code and name are fixed
                    // literals.
                    mTicket=new TicketData("#1234567890abcdefghijklmn","Taipei AMPA",result.getQrCode());
                    // The file name includes the visitor id, so id 42 gives
                    // visitor_42_qr_ticket_image.png in the ticket folder.
                    loadImageToFile(ticketImage,mTicket.getImgUrl(),Constant.TICKET_FOLDER_PATH,"visitor_"+result.getId()+"_qr_ticket_image.png");
                }else{
                    // A null visitor or a missing or empty QR value leads here.
                    noTicket.setVisibility(View.VISIBLE);
                    findViewById(R.id.imageFrame).setVisibility(View.GONE);
                    findViewById(R.id.informationFrame).setVisibility(View.GONE);
                }
            }
        }).execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation always closes this screen, since there is no search view to collapse
        // first.
        finish();
        return super.onSupportNavigateUp();
    }
}
