package progress.message.net.ssl;

import java.util.Comparator;

// Orders cache policies by their next update time
class CRLPolicyComparator
    implements Comparator
{
    public int compare(Object obj, Object obj1)
    {
        long l = ((CRLCachePolicy)obj).getNextUpdate();
        long l1 = ((CRLCachePolicy)obj1).getNextUpdate();
        if(l > l1) return 1;
        if(l == l1) return 0;
        else return -1;
    }
}
