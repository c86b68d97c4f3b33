// Stand-in for the host platform (kd.bos): a picture field; it holds the picture's path.
package kd.bos.entity.property;

public class PictureProp extends VarcharProp {

    private int maxImgSize;

    /** The largest picture allowed, in megabytes. */
    public int getMaxImgSize() {
        return maxImgSize;
    }

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }
}
