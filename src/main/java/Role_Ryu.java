import javax.microedition.lcdui.Graphics;

/**
 * Player fighter; status says which action sprite paint() draws, and count says for how many more
 * paints.
 */
class Role_Ryu
{
  public int x;
  public int y;
  public int status=0;
  // 0=idle,1=punch,2=kick,3=fire
  int minX;
  int maxX;
  int bobOffset=0;
  int count=0; 
  /**
   * Both grow on every move call, even a refused one, and reset() leaves them unchanged.
   */
  int progress =0; // accumulated move sequence value
  int moveStep=0;
  Role_Ryu()
  {
    reset();
   }

    public void reset() 
    {
        x=4;                                
        y=39+MapCanvas.OFFY;
        status=0;                           // idle
        minX=0;
        maxX=MapCanvas.CanvasWidth - 16;    // screen width
    }
  
    public void forward() 
    {
        moveStep++;  
        // A fireball fires only when a forward step lands progress on exactly 61 (e.g. forward
        // then backward gives 5 + 12 = 17). Game clears progress every 3000 ms.
        progress +=5*moveStep;
        // a particular sequence of moves triggers a fireball
        if (progress==61){
            fire();
            return;
        }
        // Recomputed each step so the player stops 16 pixels left of the enemy.
        maxX=msf.mc.lee.x-16;
        if (x+2<maxX)
            x+=2;
        else x=maxX;
    }
    public void backward() 
    {
        moveStep++;  
        progress +=6*moveStep;
        if(x-2>minX)
            x-=2;          //don't move off screen
        else x=minX;
    }
    public void punch()  
    {
        moveStep++;  
        progress +=7*moveStep;
        // progress was already updated, so a refused punch still counts toward 61.
        if (status!=0) return;  // currently busy with sth else 
        count=2;
        status=1;                                // punch
        // The hit lands only within 18 pixels (kick: 20).
        if((msf.mc.lee.x- msf.mc.ryu.x)<= 18)
        {
            msf.mc.hitX = msf.mc.lee.x+2;            // hit location
            msf.mc.hitY = msf.mc.lee.y;
            msf.mc.showHit=true;
            msf.mc.lee.backward();                 // knock enemy back
            msf.mc.leeHealth-=5;                 // decrement enemy energy                    
        }
    }
    public void kick()  
    {
        moveStep++;  
        progress +=8*moveStep;
        if (status!=0) return; // currently busy with sth else 
        count=2;
        status=2;                                // kick
        if((msf.mc.lee.x - msf.mc.ryu.x)<= 20)
        {
            
            msf.mc.hitX = (msf.mc.lee.x)+2;            //  hit location
            msf.mc.hitY = msf.mc.lee.y;
            msf.mc.showHit=true;
            msf.mc.lee.backward();                 // knock enemy back
            msf.mc.leeHealth-=5;                 // decrement enemy energy 
        }
    }
   
    public void fire() 
    {
        if (status!=0) return; // currently busy with sth else 
        // ryuShotX of 0 means no projectile is in flight.
        if (msf.mc.ryuShotX>0) return; // already a projectile moving
        // Needs a gap of at least 42 pixels; the projectile then starts 33 pixels ahead.
        if(((msf.mc.lee.x- msf.mc.ryu.x))< 42) return;
        msf.mc.ryuShotX = x+33;                  // starting location for the projectile
        count=2;
        status=3;                                // fire
    }
   
    public void paint(Graphics g)
    {
        if (status==0){ 
            // Shifts the idle sprite 1 pixel diagonally every 200 game ticks.
            if(Game.count%200==0) 
                bobOffset ^= 1;
            msf.mc.ryuStand.paint(g, x+bobOffset, y+bobOffset);  // idle
        }
        if (status==1){ 
            msf.mc.ryuPunch.paint(g, x, y);  
            // count starts at 2, so the action is drawn for two paints before returning to idle.
            count--;
            if(count<=0){
                status=0;
            }
       }
        if (status==2){ 
            msf.mc.ryuKick.paint(g, x, y);  
            count--;
            if(count<=0){
                status=0;
            }
        }
        if (status==3){ 
            msf.mc.ryuFire.paint(g, x, y+6);  
            count--;
            if(count<=0){
                status=0;
            }
        }
    }
   
}
